/*
 * Exposes app files through the AndroidX FileProvider, adding no behaviour of its own.
 */
package com.lorvefen.tmeme;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {

}
