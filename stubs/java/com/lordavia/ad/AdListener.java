// Stand-in for the maker's ad service (com.lordavia.ad).
package com.lordavia.ad;

/**
 * Hears the ad service's events; the app registers a plain one.
 */
public class AdListener {
}
