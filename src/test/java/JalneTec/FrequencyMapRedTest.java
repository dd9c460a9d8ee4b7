/*
 * Runs the frequency job end to end on an in-process HBase mini cluster: it seeds a users table,
 * checks the per-city totals written to summary_user for country fr, then expects a malformed
 * column argument to fail with an IOException.
 */
package JalneTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class FrequencyMapRedTest {
    private static final byte[] INFO = Bytes.toBytes("info");

    @Test
    public void countsValuesOfRowsMatchingTheFilter() throws Exception {
        HBaseTestingUtility util = new HBaseTestingUtility();
        // Pins the mini cluster's ZooKeeper to port 2181, the default client port, since the job
        // is given only a host name.
        util.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", 2181);
        util.startMiniCluster();
        try {
            Table users = util.createTable(TableName.valueOf("users"), INFO);
            Table summary = util.createTable(TableName.valueOf("summary_user"), INFO);
            // Only rows 0 and 2 (paris) and row 1 (zürich) have both a city and country fr, so the
            // totals are 2 and 1; the de rows and the rows missing a column must not count.
            String[][] rows = {{"paris", "fr"}, {"zürich", "fr"}, {"paris", "fr"}, {"paris", "de"}, {"berlin", "de"},
                    {"paris", null}, {null, "fr"}};
            for (int i = 0; i < rows.length; i++) {
                Put put = new Put(Bytes.toBytes("row" + i));
                if (rows[i][0] != null) {
                    put.addColumn(INFO, Bytes.toBytes("city"), Bytes.toBytes(rows[i][0]));
                }
                if (rows[i][1] != null) {
                    put.addColumn(INFO, Bytes.toBytes("country"), Bytes.toBytes(rows[i][1]));
                }
                users.put(put);
            }

            FrequencyMapRed.main(new String[] {"localhost", "users", "info:city", "info:country", "fr"});

            assertEquals(2, total(summary, "paris"));
            assertEquals(1, total(summary, "zürich"));
            assertTrue(summary.get(new Get(Bytes.toBytes("berlin"))).isEmpty());

            try {
                // A column without its family prefix must make main throw, not return normally.
                FrequencyMapRed.main(new String[] {"localhost", "users", "city", "info:country", "fr"});
                fail("a failed job must not pass as done");
            } catch (IOException expected) {
            }
        } finally {
            util.shutdownMiniCluster();
        }
    }

    private static int total(Table summary, String value) throws Exception {
        // Reads the total as a 4-byte int, the encoding the job is expected to store.
        return Bytes.toInt(summary.get(new Get(Bytes.toBytes(value))).getValue(INFO, Bytes.toBytes("total")));
    }
}
