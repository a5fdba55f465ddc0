/*
 * Builds a rename dialog around a text field prefilled with the current document name, styled with
 * the app theme. OK dismisses the dialog, then hands the field's text to the listener. Cancel only
 * dismisses. Being a builder, it still needs create() or show() from the caller.
 */
package com.bramerel.scanner.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.view.ContextThemeWrapper;

import com.bramerel.scanner.R;
import com.bramerel.scanner.ui.ValueListener;
import com.bramerel.scanner.util.ViewUtils;

public final class RenameDocumentDialog extends AlertDialog.Builder {
    public RenameDocumentDialog(Context context, String documentName, ValueListener<String> valueCallback) {
        // Wrapping the context applies AppTheme to the dialog whatever theme the caller's context
        // carries.
        super(new ContextThemeWrapper(context, R.style.AppTheme));

        View layout = LayoutInflater.from(context).inflate(R.layout.rename_document_dialog, null);
        EditText etDocumentName = layout.findViewById(R.id.etDocumentName);
        setView(layout);

        // With a null name the field keeps whatever the layout defines.
        if (documentName != null) {
            etDocumentName.setText(documentName);
        }

        setPositiveButton(R.string.label_ok, (dialog, which) -> {
            dialog.dismiss();
            // The text is read through ViewUtils.getTextOrEmpty rather than passed as the raw
            // Editable, so the listener receives a String.
            valueCallback.onValue(ViewUtils.getTextOrEmpty(etDocumentName.getText()));
        });
        setNegativeButton(R.string.label_cancel, (dialog, which) -> dialog.dismiss());
    }
}
