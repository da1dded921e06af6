/*
 * Gives access to the dialog controller held by the implementing class.
 */
package com.obraren.antiaddictionsdk.api;

import unnamed.DialogController;

public interface DialogProvider {
    DialogController getDialog();
}
