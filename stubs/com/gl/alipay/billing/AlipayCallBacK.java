// Stand-in for the Alipay payment module: what it reports back to the game.
package com.gl.alipay.billing;

public interface AlipayCallBacK {
    void Alipay_success();

    void Alipay_fail();

    void Alipay_cancel();
}
