/*
 * Holds one receipt to upload: a tracking number, a line item id and the path of its image file.
 * All three are mutable and any may be null. The upload service reads them to fill the multipart
 * form fields and to name the compressed copy.
 */
package com.branerix.xm.android.receipts;

public class ReceiptFile {
    private String trackNumber;
    private String lineItemId;
    private String receiptPath;

    /**
     * Stores the values as given with no checks; the upload form code later sends null ids as
     * empty strings.
     */
    public ReceiptFile(String trackNumber, String lineItemId, String receiptPath) {
        this.trackNumber = trackNumber;
        this.lineItemId = lineItemId;
        this.receiptPath = receiptPath;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
    }

    public String getReceiptPath() {
        return receiptPath;
    }

    public void setReceiptPath(String receiptPath) {
        this.receiptPath = receiptPath;
    }

    /**
     * Returns the text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg"; a path with no '/' is
     * returned whole, since lastIndexOf gives -1. A null path gives null.
     */
    public String getReceiptFileName() {
        return this.receiptPath == null ? null : this.receiptPath.substring(this.receiptPath.lastIndexOf("/") + 1);
    }

    @Override
    public String toString() {
        // Builds the one-line summary used in upload log messages, e.g. "[trackNumber:T1
        // lineItemId:7 file:/x/r.jpg]"; null fields print as "null".
        StringBuilder builder = new StringBuilder();
        builder.append("[trackNumber:")
                .append(this.trackNumber)
                .append(" lineItemId:")
                .append(this.lineItemId)
                .append(" file:")
                .append(this.receiptPath)
                .append("]");
        return builder.toString();
    }
}
