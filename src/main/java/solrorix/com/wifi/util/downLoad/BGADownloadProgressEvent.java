/*
 * Immutable snapshot of a download: the bytes received so far and the total length the server
 * reported.
 */
package solrorix.com.wifi.util.downLoad;

/**
 * 下载进度
 */
public class BGADownloadProgressEvent {
    private final long total;
    private final long progress;

    public BGADownloadProgressEvent(long total, long progress) {
        this.total = total;
        this.progress = progress;
    }

    public long getTotal() {
        return total;
    }

    public long getProgress() {
        return progress;
    }
}
