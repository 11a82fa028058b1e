/*
 * Wraps a finished PDF byte array in a print adapter and starts a system print job with it. Layout
 * reports a single document with no page count, and write copies the whole array whatever page
 * ranges are asked for. Nothing is rendered or paginated here; the bytes pass through as they are.
 */
package ai.storyteller.craft;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Prints native-rendered PDF bytes through the system print service,
 * using a PrintDocumentAdapter over the finished bytes.
 */
final class CraftPrint {

    private CraftPrint() {}

    /** Hand the PDF to the system print dialog. */
    static void print(Activity a, byte[] pdf, String name) {
        PrintManager pm = (PrintManager) a.getSystemService(Activity.PRINT_SERVICE);
        if (pm == null || pdf == null) return;
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttr, PrintAttributes newAttr,
                    CancellationSignal cancel, LayoutResultCallback cb, Bundle meta) {
                if (cancel != null && cancel.isCanceled()) { cb.onLayoutCancelled(); return; }
                // The second argument, true, tells the framework the layout changed, so it follows
                // each layout pass with a write.
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                    CancellationSignal cancel, WriteResultCallback cb) {
                try (OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                    out.write(pdf);
                    out.flush();
                    // Reports all pages as written, because the full PDF goes out whatever ranges
                    // were requested.
                    cb.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } catch (Exception e) {
                    cb.onWriteFailed(e.toString());
                }
            }
        };
        try {
            // Default attributes leave paper size and the other choices to the user in the print
            // dialog.
            pm.print(name, adapter, new PrintAttributes.Builder().build());
        } catch (RuntimeException e) {
            // printing unavailable; nothing useful to show
        }
    }
}
