package com.quanovex.sortea.model;

import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.DefaultStringConverter;

/**
 * Text cell edited in place. Enter commits the edit, which fires the column's onEditCommit.
 */
public class EditableStringTableCell<S> extends TextFieldTableCell<S, String> {

    public EditableStringTableCell() {
        super(new DefaultStringConverter());
    }
}
