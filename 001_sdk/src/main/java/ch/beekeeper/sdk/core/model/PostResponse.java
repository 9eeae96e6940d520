/*
 * Holds one stream id, which can be read through its getter but has no setter.
 */
package ch.beekeeper.sdk.core.model;

class PostResponse {

    private int streamid;

    public int getStreamid() {
        return streamid;
    }
}
