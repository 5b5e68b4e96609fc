/*
 * The host's part: a stand-in for the device's Health Connect, the "healthconnect" system service of
 * SDK 34 and later, which is not rebuilt here. AppHost publishes it before the app starts, so the
 * real androidx client finds it and reaches it through HealthConnectManager, whose aggregate this
 * shadow answers from the records other apps wrote: steps and active calories summed, sleep time
 * added up and resting heart rate averaged, each record counted only for its part inside the range
 * asked for. A metric with no record there gets no result. The granted permissions are the ones the
 * package manager reports, as on a device; the permission screen is answered by AppHost.
 */
package com.ralsalin.protocol;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.units.Energy;
import android.os.OutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

@Implements(HealthConnectManager.class)
public class HealthConnectHost {

    /** A record another app wrote: steps, sleep (no value), restingHeartRate (bpm) or activeCalories (kcal). */
    public record Record(String type, Instant from, Instant to, double value) {
    }

    /** What the device's Health Connect holds. */
    public static final List<Record> records = new CopyOnWriteArrayList<>();

    /** Publishes the service, holding no records yet. */
    static void install() {
        records.clear();
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                ReflectionHelpers.createNullProxy(IHealthConnectService.class));
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> receiver) {
        Map<AggregationType<?>, String> types = Map.of(StepsRecord.STEPS_COUNT_TOTAL, "steps",
                SleepSessionRecord.SLEEP_DURATION_TOTAL, "sleep", RestingHeartRateRecord.BPM_AVG, "restingHeartRate",
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, "activeCalories");
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        long start = range.getStartTime().toEpochMilli();
        long end = range.getEndTime().toEpochMilli();
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> metric : request.getAggregationTypes()) {
            String type = types.get(metric);
            double parts = 0;
            double total = 0;
            for (Record record : records) {
                long from = record.from().toEpochMilli();
                long to = record.to().toEpochMilli();
                // The share of the record inside [start, end); a record of one instant is in or out.
                double part = from == to ? (from >= start && from < end ? 1 : 0)
                        : Math.max(0, Math.min(to, end) - Math.max(from, start)) / (double) (to - from);
                if (!record.type().equals(type) || part == 0) continue;
                parts += part;
                total += part * ("sleep".equals(type) ? to - from : record.value());
            }
            if (parts == 0) continue;
            Object value = "restingHeartRate".equals(type) ? (Object) Math.round(total / parts)
                    : "activeCalories".equals(type) ? Energy.fromCalories(total * 1000) : (Object) Math.round(total);
            results.put(metric.getAggregationTypeIdentifier(), new AggregateResult<>(value).setDataOrigins(List.of()));
        }
        executor.execute(() -> receiver.onResult(new AggregateRecordsResponse<>(results)));
    }
}
