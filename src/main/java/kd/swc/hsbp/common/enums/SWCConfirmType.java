/*
 * Button sets for the confirm dialog, each sent as the integer that getValue returns.
 */
package kd.swc.hsbp.common.enums;

/**
 * 确认框的按钮类型，作为确认框 hsbp_confirmdlg 的 confirmType 参数
 */
public enum SWCConfirmType {

    OKCANCEL(1),
    INSERTDELETECANCEL(2),
    YESNOCANCEL(3);

    private final int value;

    SWCConfirmType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
