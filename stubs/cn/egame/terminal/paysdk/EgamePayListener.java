// Stand-in for the China Telecom payment SDK: what the SDK reports back to the game.
package cn.egame.terminal.paysdk;

public interface EgamePayListener {
    void payCancel();

    void payFailed(int code);

    void paySuccess();
}
