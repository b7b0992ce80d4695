package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what the integration report needs: one diagnostic per module and the problems found
 * while reading the settings.
 */
public final class MRGSIntegrationCheck {

    private static final String TAG = "MRGSIntegrationCheck";

    private static volatile MRGSIntegrationCheck instance;

    private static final Map<Class<? extends DiagnosticInfo>, DiagnosticInfo> diagnostics = new HashMap<>();

    private final List<String> problems = new ArrayList<>();

    private MRGSIntegrationCheck() {
    }

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        if (instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if (instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the one instance of cls, created through its private no-arg constructor on the
     * first call.
     */
    @NonNull
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(@NonNull Class<T> cls) {
        synchronized (diagnostics) {
            DiagnosticInfo info = diagnostics.get(cls);
            if (info == null) {
                try {
                    Constructor<T> constructor = cls.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    info = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(TAG + " couldn't create " + cls.getName(), e);
                }
                diagnostics.put(cls, info);
            }
            return cls.cast(info);
        }
    }

    public void addProblems(@NonNull String tag, @Nullable String problem) {
        MRGSLog.d(TAG + ": " + tag + ": " + problem);
        synchronized (problems) {
            problems.add(tag + ": " + problem);
        }
    }
}
