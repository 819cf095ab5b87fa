/*
 * A concrete SingleChoiceItem that adds nothing; all checks happen in the base.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

public class SingleChoiceRadioItem extends SingleChoiceItem {
    public SingleChoiceRadioItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label, bind);
    }
}
