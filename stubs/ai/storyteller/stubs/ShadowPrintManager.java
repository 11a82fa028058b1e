/*
 * Stand-in for the system print spooler behind android.print.PrintManager, a host that is not
 * rebuilt. print drives the adapter as the spooler does: onStart, onLayout, onWrite into a real
 * file, onFinish. Each job is recorded with its name, document info and the bytes written.
 */
package ai.storyteller.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** One spooled job. */
    public static final class Job {
        public final String name;
        public PrintDocumentInfo info;
        public byte[] bytes;
        public String failure;

        Job(String name) { this.name = name; }
    }

    public static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
        Job job = new Job(name);
        jobs.add(job);
        CancellationSignal cancel = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, attrs, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.info = info;
            }
            @Override public void onLayoutFailed(CharSequence error) { job.failure = "" + error; }
        }, new Bundle());
        // Only a layout that finishes before onLayout returns leads to onWrite here, whereas the
        // system spooler waits for a later callback.
        if (job.info != null) {
            try {
                File out = File.createTempFile("spool", ".pdf");
                try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, cancel,
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override public void onWriteFailed(CharSequence error) {
                                job.failure = "" + error;
                            }
                        });
                }
                job.bytes = Files.readAllBytes(out.toPath());
                out.delete();
            } catch (Exception e) {
                job.failure = e.toString();
            }
        }
        adapter.onFinish();
        // Returns null, whereas the real print returns the PrintJob it created.
        return null;
    }
}
