/*
 * Empty FileProvider subclass, used as the provider class behind capture file URIs.
 */
package nl.taldatro.eventframework.fileupload;

import android.support.v4.content.FileProvider;

public class FileUploadFileProvider extends FileProvider {
}
