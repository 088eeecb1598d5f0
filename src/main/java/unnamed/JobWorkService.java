package unnamed;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that runs onHandleWork for each request in order, on one background thread, and stops
 * when none is left.
 */
public abstract class JobWorkService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Starts the given service with the intent. */
    public static void enqueueWork(Context context, Class<? extends JobWorkService> serviceClass, int jobId,
                                   Intent intent) {
        context.startService(new Intent(intent).setComponent(new ComponentName(context, serviceClass)));
    }

    public abstract void onHandleWork(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        worker.execute(() -> {
            onHandleWork(intent);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
