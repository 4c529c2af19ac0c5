/*
 * Checks at_gather_stats' reply protocol. A request gets one what=2 message giving the byte size,
 * then what=3 chunks of at most 1,024 bytes that rebuild the registered statistics exactly. When
 * batterystats is unavailable, the reply is a single what=4 message instead. The file also checks
 * that the stats reader resolves its reflective lookups against the stub and reads array counters
 * from their first element.
 */
package lib3c.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;

import app.power.stats.BatteryStatsReader;

import ccc71.at.system.Start;

import com.android.internal.os.BatteryStatsImpl;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import standin.BatteryStatsService;

@RunWith(RobolectricTestRunner.class)
public class GatherStatsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void repliesTheSizeThenTheStatisticsInChunks() throws Exception {
        BatteryStatsImpl stats = Start.sampleStats();
        BatteryStatsService.register(stats);
        // The standin's own serialization of the same stats serves as the expected byte stream.
        byte[] sent = new BatteryStatsService(stats).getStatistics();

        List<Message> replies = Start.request(Start.bind(at_gather_stats.class), 0, 0);

        assertEquals(2, replies.get(0).what);
        assertEquals(sent.length, replies.get(0).getData().getInt("size"));
        // This is ceiling division: a 2,500-byte stream needs (2,500 + 1,023) / 1,024 = 3 chunks.
        // The reply count minus the size message must equal that.
        assertEquals((sent.length + 1023) / 1024, replies.size() - 1);
        for (Message chunk : replies.subList(1, replies.size())) {
            assertEquals(3, chunk.what);
            assertTrue(chunk.getData().getByteArray("chunk").length <= 1024);
        }
        BatteryStatsImpl back = BatteryStatsImpl.CREATOR.createFromParcel(Start.reassemble(replies));
        assertEquals(2, back.uids.size());
        // Serializing the rebuilt copy must give exactly the bytes that were sent.
        assertArrayEquals(sent, new BatteryStatsService(back).getStatistics());
    }

    @Test
    public void repliesFailureWithoutStatistics() throws Exception {
        // With batterystats unavailable, the service cannot obtain statistics.
        ShadowServiceManager.setServiceAvailability("batterystats", false);

        List<Message> replies = Start.request(Start.bind(at_gather_stats.class), 0, 0);

        assertEquals(1, replies.size());
        assertEquals(4, replies.get(0).what);
    }

    @Test
    public void readerResolvesTheStatisticsAndReadsArrayCountersFromTheirFirstElement() {
        BatteryStatsImpl stats = Start.sampleStats();
        BatteryStatsImpl.Timer second = new BatteryStatsImpl.Timer();
        second.count = 9;
        // A second tx timer with count 9 makes a read from the wrong element visible.
        stats.wifiController.tx = new BatteryStatsImpl.Timer[] {stats.wifiController.tx[0], second};
        BatteryStatsReader reader = new BatteryStatsReader(context, -1);

        reader.attach(stats, context);

        // the last lookups of the chain, so every earlier one was resolved
        assertNotNull(reader.updateCpuTimeMethod);
        assertNotNull(reader.bluetoothOnTimeMethod);
        assertEquals(stats.wifiController.tx[0].count, reader.getControllerCounter("getTxTimeCounters", 0));
        assertEquals(stats.wifiController.rx.count, reader.getControllerCounter("getRxTimeCounter", 0));
        // A getter that the controller lacks yields 0 instead of throwing.
        assertEquals(0, reader.getControllerCounter("getNoSuchCounter", 0));
    }
}
