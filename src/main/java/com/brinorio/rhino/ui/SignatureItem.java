/*
 * A PictureItem with a null source, so it shares the attachment-type check and the onCapture
 * script.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

/**
 * Captures a signature into an attachment binding.
 */
public class SignatureItem extends PictureItem {
    public SignatureItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label, bind, null);
    }
}
