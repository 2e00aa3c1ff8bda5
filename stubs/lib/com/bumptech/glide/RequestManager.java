// Stand-in for Glide's RequestManager: starts a request chain for a url.
package com.bumptech.glide;

public final class RequestManager {
    private final Glide glide;

    RequestManager(Glide glide) { this.glide = glide; }

    public RequestBuilder load(String url) { return new RequestBuilder(glide, url); }
}
