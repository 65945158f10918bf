/*
 * Ties each payment state to the one-letter code kept in status columns, which getType returns for
 * comparison with stored values.
 */
package kd.fi.fr.enums;

/**
 * 总账付款申请单及其付款计划的付款状态。状态列中的 ' ' 表示尚未计算，所以没有哪个编码是空格。
 */
public enum BillStatusEnum {
    NOPAY_STATUS("A"),
    WAITPAY_STATUS("B"),
    PARTPAY_STATUS("C"),
    PAYED_STATUS("D");

    private final String type;

    BillStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
