// Stand-in for the WeChat open SDK's request base class (com.tencent.mm.sdk.modelbase.BaseReq):
// only the members the app calls; the stand-in service (openapi.WXAPIFactory) answers requests itself.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public abstract boolean checkArgs();
}
