// Stand-in for the Xray core's callback interface (AndroidLibXrayLite, gomobile naming).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String msg);
}
