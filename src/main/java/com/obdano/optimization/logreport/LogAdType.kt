package com.obdano.optimization.logreport

/**
 * 广告位：callers construct one for their ad slot.
 */
class LogAdType(val adcode: String, val adtype: String)
