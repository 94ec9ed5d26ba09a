package com.pelvolio.AngeleBalanceTonQuoi;

/** A cache action waiting for the cache service; the activity only keeps a field of this type. */
class CacheRequest {
}
