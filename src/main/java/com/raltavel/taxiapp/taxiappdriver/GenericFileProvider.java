/*
 * FileProvider subclass with no added code; FileProvider supplies all behavior.
 */
package com.raltavel.taxiapp.taxiappdriver;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
