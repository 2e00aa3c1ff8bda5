// Stand-in for Glide's DiskCacheStrategy: AUTOMATIC, the one the project names; the stand-in keeps
// the fetched bytes in its disk cache.
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy { AUTOMATIC }
