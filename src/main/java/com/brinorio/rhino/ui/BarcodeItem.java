/*
 * Describes an editable barcode-scanning field bound to a view expression, holding its prompt, the
 * name of a scan callback and the barcode formats and EAN add-on extensions it accepts. The
 * constructor normalises the format list and rejects a binding the view cannot type. The two
 * getters then turn the stored comma-separated strings into a collection of format names and an
 * int array of extension sizes.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.Arrays;
import java.util.Collection;

public class BarcodeItem extends ViewItem {
    private FormatString prompt;
    private String bind;
    private String extensions;
    private String barcodeTypes;
    private Type type;
    private String onScan;

    public BarcodeItem(View view, FormatString label, String bind, FormatString prompt, String barcodeTypes, String extensions) throws CodeError {
        super(view, label);
        this.bind = bind;
        this.prompt = prompt;

        // A missing list falls back to three default formats, while the word ALL is stored as
        // null, which getBarcodeTypeCollection then passes on as null instead of a list.
        if (barcodeTypes == null) {
            this.barcodeTypes = "QR_CODE,CODE_39,CODE_128";
        } else if (barcodeTypes.equals("ALL")) {
            this.barcodeTypes = null;
        } else {
            this.barcodeTypes = barcodeTypes;
        }
        this.extensions = extensions;
        this.type = view.getExpressionType(bind);
        if (this.type == null) {
            throw new UndefinedError(bind);
        }
    }

    public String getOnScan() {
        return onScan;
    }

    public void setOnScan(String onScan) {
        this.onScan = onScan;
    }

    @Override
    public String getBinding() {
        return bind;
    }

    public FormatString getPrompt() {
        return prompt;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Only the exact tokens EAN_2 and EAN_5 count and others are ignored, with no trimming around
     * commas; for example "EAN_5,EAN_2" gives {2, 5}, always in ascending order, and a list with
     * neither token gives null.
     */
    public int[] getEanExtensions() {
        int[] ids = null;
        if (extensions != null) {
            boolean eans2 = false, eans5 = false;
            for (String extension : extensions.split(",")) {
                if (extension.equals("EAN_2")) {
                    eans2 = true;
                } else if (extension.equals("EAN_5")) {
                    eans5 = true;
                }
            }

            if (eans2 && eans5) {
                ids = new int[]{2, 5};
            } else if (eans2) {
                ids = new int[]{2};
            } else if (eans5) {
                ids = new int[]{5};
            }
        }
        return ids;
    }

    public Collection<String> getBarcodeTypeCollection() {
        return barcodeTypes == null ? null : Arrays.asList(barcodeTypes.split(","));
    }
}
