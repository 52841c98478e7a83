/*
 * An empty interface that declares no methods or constants.
 */
package org.torteren.mobilevaani.interfaces;

public interface YouTubeInterface {
}
