// Stand-in for the QN scale SDK's holder of the dual-mode scale decoder; none is connected here
// (this stand-in serves no Wi-Fi scales), so there is none.
package com.dravanex.scale.config;

public class DecoderAdapterManager {
    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();
    private DoubleDecoderAdapter doubleDecoderAdapter;

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    public DoubleDecoderAdapter getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }
}
