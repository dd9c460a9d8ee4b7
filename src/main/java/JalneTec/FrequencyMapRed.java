/*
 * Counts how often each distinct value of one HBase column occurs, over only the rows whose filter
 * column equals a given value. The driver passes the counted "family:qualifier" to both phases
 * through the job configuration. Mapper1 emits each value with a count of one, and Reducer1 sums
 * those counts. Each total is written to the "summary_user" table as a row keyed by the value.
 */
package JalneTec;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;

public class FrequencyMapRed {
    /**
     * Splits the counted column spec once per task in setup, so map only looks up the cell.
     */
    static class Mapper1 extends TableMapper<Text, IntWritable> {
        private static final IntWritable one = new IntWritable(1);
        private Text txt = new Text();
        private byte[] family;
        private byte[] cellToCount;
        protected void setup(Context context) {
            String column = context.getConfiguration().get("columnToCount");
            family = getFamilyAsBytes(column);
            cellToCount = getCellAsBytes(column);
        }
        public void map(ImmutableBytesWritable row, Result values, Context context) throws IOException {
            // Rows that lack the counted cell return early and add nothing to any total.
            byte[] value = values.getValue(family, cellToCount);
            if (value == null) {
                return;
            }
            // Reuses one Text and one IntWritable for every record, which is possible because each
            // write serializes them at once.
            txt.set(Bytes.toString(value));
            try {
                context.write(txt, one);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Writes one Put per distinct value, stored under the counted column's own family and the
     * qualifier "total".
     */
    public static class Reducer1 extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {
        private byte[] family;
        protected void setup(Context context) {
            family = getFamilyAsBytes(context.getConfiguration().get("columnToCount"));
        }
        public void reduce(Text key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {
            int sum = 0;
            for (IntWritable val : values) {
                sum += val.get();
            }
            // The sum becomes a 4-byte big-endian int. For example, three rows holding "Paris"
            // give row "Paris" with total 3.
            Put put = new Put(Bytes.toBytes(key.toString()));
            put.add(family, Bytes.toBytes("total"), Bytes.toBytes(sum));
            // TableOutputFormat ignores the key, so null is passed and the Put alone names the
            // row.
            context.write(null, put);
        }
    }

    /**
     * Takes the text before the first colon, so "cf:city" gives "cf". With no colon, indexOf
     * returns -1 and substring throws.
     */
    private static String getFamily(String column) {
      return column.substring(0, column.indexOf(":"));
    }

    /**
     * Takes the text after the first colon, so "cf:city" gives "city". With no colon, the whole
     * string is returned.
     */
    private static String getCell(String column) {
      return column.substring(column.indexOf(":") + 1);
    }

    private static byte[] getFamilyAsBytes(String column) {
      return Bytes.toBytes(getFamily(column));
    }

    private static byte[] getCellAsBytes(String column) {
      return Bytes.toBytes(getCell(column));
    }

    public static void executeMapRed(String hostName, String tableName, String columnToCount,
                      String filterColumn, String filterColumnValue) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.quorum", hostName);

        Job job = null;
        try {

            // This must be set before the Job is built, because the Job copies the configuration
            // and later changes would not reach the tasks.
            conf.set("columnToCount", columnToCount);

            job = new Job(conf, "Hbase_FreqCounter1");
            job.setJarByClass(FrequencyMapRed.class);

            Scan scan = new Scan();
            // Fetches 500 rows per scanner round trip, which cuts calls to the region servers.
            scan.setCaching(500);
            scan.setCacheBlocks(false);  // don't set to true for MR jobs

            // keep only rows whose filter column equals the given value
            SingleColumnValueFilter svcFilter = new SingleColumnValueFilter(getFamilyAsBytes(filterColumn),
                    getCellAsBytes(filterColumn),
                    CompareFilter.CompareOp.EQUAL, Bytes.toBytes(filterColumnValue));
            // Without this, rows that lack the filter column would pass the filter and be counted
            // too.
            svcFilter.setFilterIfMissing(true);
            scan.setFilter(svcFilter);

            TableMapReduceUtil.initTableMapperJob(
                tableName,
                scan,
                Mapper1.class,
                Text.class,
                IntWritable.class,
                job);

            TableMapReduceUtil.initTableReducerJob(
                "summary_user",
                Reducer1.class, 
                job);

            // Passing true prints progress. A false result becomes an IOException.
            if (!job.waitForCompletion(true)) {
                throw new IOException("Hbase_FreqCounter1 failed");
            }

        } catch (Exception ex) {
            throw ex;
        }
    }

    public static void main(String[] args) throws Exception {
        // Expects host, table, counted column, filter column and filter value in that order. Fewer
        // than five arguments throws ArrayIndexOutOfBoundsException.
        executeMapRed(args[0], args[1], args[2], args[3], args[4]);
    }
}
