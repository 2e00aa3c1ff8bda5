// Stand-in for Glide's DiskCacheStrategy: NONE skips the stand-in's disk cache; the others keep the
// fetched bytes there.
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy { ALL, NONE, DATA, RESOURCE, AUTOMATIC }
