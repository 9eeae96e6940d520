// Stand-in for the WeChat open SDK's text share content (com.tencent.mm.sdk.modelmsg.WXTextObject).
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    public WXTextObject(String text) {
        this.text = text;
    }

    @Override
    public boolean checkArgs() {
        return text != null && text.length() > 0;
    }
}
