/*
 * Pairs a line item id with a quantity, both starting null and settable by chaining methods or
 * setters. In the queue test, lineItemId("li-4").quantity(3) is sent as a payload containing
 * "lineItemId":"li-4" and "quantity":3.
 */
package sh.locus.lotr.model;

/**
 * A transaction on one line item of a visit.
 */
public class UpdateLineItemTransactionRequest {
    private String lineItemId;
    private Integer quantity;

    public UpdateLineItemTransactionRequest lineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
        return this;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
    }

    public UpdateLineItemTransactionRequest quantity(Integer quantity) {
        this.quantity = quantity;
        return this;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
