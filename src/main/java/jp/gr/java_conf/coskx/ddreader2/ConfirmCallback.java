package jp.gr.java_conf.coskx.ddreader2;

/**
 * Told by JavaCamera2ViewExp when a connection's first frame has arrived, and when focusing ends.
 */
public interface ConfirmCallback {
    void onConfirm();

    void onCancel();
}
