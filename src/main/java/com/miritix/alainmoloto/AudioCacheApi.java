package com.miritix.alainmoloto;

// Nothing is called through this type (Audio539377.cacheSession is only nulled), so it declares no members.
public interface AudioCacheApi {
}
