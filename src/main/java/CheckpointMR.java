/*
 * Turns tab-separated checkpoint log lines into single pipe-delimited rows with a map-only Hadoop
 * job. main reads an input path and an output path, configures the job and waits for it to finish.
 * Each input line goes to TokenizerMapper.map, which calls the static parseCheckpoint and writes
 * the result as the key with a NullWritable value. Lines that fail to parse are not written as
 * output.
 */
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class CheckpointMR 
{

  public static class TokenizerMapper
       extends Mapper<Object, Text, Text, NullWritable>
       {
        private final static NullWritable nullValue = NullWritable.get();
    private Text row = new Text();
    /**
     * The line must be at least 15 characters long, with 22 or more tab-separated fields and 7 or
     * more space-separated tokens in the first field. Otherwise substring or array indexing
     * throws, and map catches the exception. The output has 25 trimmed values joined by '|': four
     * from the header and one from each of fields 1 to 21. A '|' inside a value is not escaped.
     */
    public static String parseCheckpoint(String line) {
      String timestamp = line.substring(0, 15);
                                String[] fields = line.split("\t");

                                // From the space-separated header, token 3 is taken whole, token 5
                                // gives the text between its first '[' and first ']', and token 6
                                // gives everything after its first '='.
                                String[] tokens = fields[0].split(" ");
                                String host_identifier = tokens[3];
                                String pid = tokens[5].substring(tokens[5].indexOf("[") + 1, tokens[5].indexOf("]"));
                                String cptID = tokens[6].substring(tokens[6].indexOf("=") + 1);


                                // Each field keeps the text after its first '='. If a field has no
                                // '=', indexOf returns -1, the start becomes 0 and the whole field
                                // is kept.
                                String oper = fields[1].substring(fields[1].indexOf("=") + 1);
                                String ndeOwn = fields[2].substring(fields[2].indexOf("=") + 1);
                                String ndeId= fields[3].substring(fields[3].indexOf("=") + 1);
                                // Skips '=' and the character after it, and drops the field's last
                                // character. For "a=<b>", indexOf is 1, so the substring runs from
                                // 3 to 4 and gives "b".
                                String oldrv = fields[4].substring(fields[4].indexOf("=") + 2, fields[4].length() - 1);



                                String nw = fields[5].substring(fields[5].indexOf("=") + 1);
                                String active = fields[6].substring(fields[6].indexOf("=") + 1);
                                String activecclk = fields[7].substring(fields[7].indexOf("=") + 1);
                                String ntablet = fields[8].substring(fields[8].indexOf("=") + 1);
                                String clientId = fields[9].substring(fields[9].indexOf("=") + 1);
                                String client = fields[10].substring(fields[10].indexOf("=") + 1);
                                String rows = fields[11].substring(fields[11].indexOf("=") + 1);
                                // this field is taken whole, without a key
                                String transId = fields[12];
                                String updateID = fields[13].substring(fields[13].indexOf("=") + 1);

                                String vall = fields[14].substring(fields[14].indexOf("=") + 1);
                                String ndeValue = fields[15].substring(fields[15].indexOf("=") + 1);
                                String newrf = fields[16].substring(fields[16].indexOf("=") + 1);
                                String ntfwrf = fields[17].substring(fields[17].indexOf("=") + 1);
	        String newvalue = fields[18].substring(fields[18].indexOf("=") + 1);
                                String origseqid = fields[19].substring(fields[19].indexOf("=") + 1);
                                String start = fields[20].substring(fields[20].indexOf("=") + 1);
                                String end = fields[21].substring(fields[21].indexOf("=") + 1);

                                return timestamp.trim() + "|"
                                        + host_identifier.trim() + "|"
                                        + pid.trim() + "|"
                                        + cptID.trim() + "|"
                                        + oper.trim() + "|"
                                        + ndeOwn.trim() + "|"
                                        + ndeId.trim() + "|"
                             + oldrv.trim() + "|"
                                        + nw.trim() + "|"
                                        + active.trim() + "|"
                                        + activecclk.trim() + "|"
                                        + ntablet.trim() + "|"
                                        + clientId.trim() + "|"
                                        + client.trim() + "|"
                                        + rows.trim() + "|"
                                        + transId.trim() + "|"
                                        + updateID.trim() + "|"
                                        + vall.trim() + "|"
                                        + ndeValue.trim() + "|"
                                        + newrf.trim() + "|"
                                        + ntfwrf.trim() + "|"
                                        + newvalue.trim() + "|"
                                        + origseqid.trim() + "|"
                                        + start.trim() + "|"
                                        + end.trim();

    }

    public void map(Object key, Text value, Context context
                    ) throws IOException, InterruptedException {
	     // Catching every Exception means a malformed line does not fail the map task; only that
	     // line is dropped from the output.
	     try{
      // The one Text instance is reused for every record, which works because the record is
      // written before row is set again.
      row.set(parseCheckpoint(value.toString()));
      context.write(row, nullValue);
      }
      catch (Exception e) {
        // lines that cannot be parsed are echoed to stdout
        System.out.println(value.toString());
      }
    }
  }

  /**
   * Adds up all IntWritable values that share a key and writes the key with that total, so inputs
   * 2, 3 and 5 for one key give 10.
   */
  public static class IntSumReducer
       extends Reducer<Text,IntWritable,Text,IntWritable> {
    /**
     * One IntWritable is reused for each key, which works because it is written before the next
     * call sets it again.
     */
    private IntWritable result = new IntWritable();

    public void reduce(Text key, Iterable<IntWritable> values,
                       Context context
                       ) throws IOException, InterruptedException {
      int sum = 0;
      for (IntWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }
  }

  public static void main(String[] args) throws Exception {
  System.out.println("***********NEW VERSION YO*************");
    Configuration conf = new Configuration();
    // GenericOptionsParser takes the standard Hadoop options such as -D into conf and returns only
    // the remaining arguments.
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // Exactly two arguments must remain: the input path and the output path. Any other count exits
    // with status 2 before a job is built.
    if (otherArgs.length != 2) {
      System.exit(2);
    }
    Job job = new Job(conf, "Parser");
	// We don't want any Reducers
	job.setNumReduceTasks(0);

    job.setJarByClass(CheckpointMR.class);
    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(IntSumReducer.class);
    job.setReducerClass(IntSumReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(IntWritable.class);
    FileInputFormat.addInputPath(job, new Path(otherArgs[0]));
    // The output directory must not already exist, or Hadoop rejects the job at submission.
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
    // waitForCompletion(true) blocks and prints progress. The process exits with 0 if the job
    // succeeds and 1 if it fails.
    System.exit(job.waitForCompletion(true) ? 0 : 1);
  }
}
