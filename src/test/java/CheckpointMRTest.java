/*
 * Tests the CheckpointMR program three ways: as a separate JVM process, through its line parser
 * alone, and through its reducer with a mocked context. The run helper starts that process with
 * this test's own Java binary and classpath, working in the temporary directory. Only the exit
 * code is returned; output is checked from files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CheckpointMRTest {

  /**
   * A syslog-style prefix followed by tab-separated fields. ROW is the expected pipe-joined
   * result: old=[7] appears as 7, and the bare T123 is kept unchanged.
   */
  static final String LINE = "Dec 12 04:53:09 host1 daemon proc[1234]: cpt=42\top=UPDATE\towner=alice\tnode=7"
      + "\told=[7]\tnew=8\tactive=1\tclk=99\ttablet=3\tclientId=c1\tclient=app\trows=5\tT123\tupd=u1"
      + "\tval=v\tndv=nv\trf=1\tntf=2\tnewval=x\tseq=9\tstart=100\tend=200";
  static final String ROW = "Dec 12 04:53:09|host1|1234|42|UPDATE|alice|7|7|8|1|99|3|c1|app|5|T123|u1|v|nv|1|2|x|9|100|200";

  @TempDir
  File dir;

  private int run(File stdout, String... args) throws Exception {
    // Reusing java.home and java.class.path lets the child find CheckpointMR and Hadoop without
    // further setup.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    List<String> command = new ArrayList<>(Arrays.asList(
        java, "-cp", System.getProperty("java.class.path"), "CheckpointMR"));
    command.addAll(Arrays.asList(args));
    // waitFor blocks until the child exits. stderr goes to its own file so it cannot mix into the
    // stdout that is checked.
    return new ProcessBuilder(command).directory(dir)
        .redirectOutput(stdout).redirectError(new File(dir, "stderr")).start().waitFor();
  }

  // Job A: the program runs the map-only job on Hadoop's local job runner.
  @Test
  void programWritesRowsAndEchoesBadLines() throws Exception {
    // Changing only cpt makes the two good rows distinct, so their order can be checked.
    String second = LINE.replace("cpt=42", "cpt=43");
    File input = new File(dir, "in.log");
    Files.write(input.toPath(), Arrays.asList(LINE, "short line", second), StandardCharsets.UTF_8);
    File stdout = new File(dir, "stdout");

    assertEquals(0, run(stdout, input.getPath(), new File(dir, "out").getPath()));
    // The unparsable middle line is left out of part-m-00000 but shows up on stdout.
    assertEquals(Arrays.asList(ROW, ROW.replace("|42|", "|43|")),
        Files.readAllLines(new File(dir, "out/part-m-00000").toPath(), StandardCharsets.UTF_8));
    assertTrue(Files.readAllLines(stdout.toPath(), StandardCharsets.UTF_8).contains("short line"));

    // With the output path missing, the program is expected to exit with status 2.
    assertEquals(2, run(stdout, input.getPath()));
  }

  // Job B: one log line to its 25-value row, and the rules the parse rests on.
  @Test
  void parseCheckpointGivesRow() {
    assertEquals(ROW, CheckpointMR.TokenizerMapper.parseCheckpoint(LINE));
    // A field without '=' passes through whole, giving opUPDATE.
    assertEquals(ROW.replace("|UPDATE|", "|opUPDATE|"),
        CheckpointMR.TokenizerMapper.parseCheckpoint(LINE.replace("op=UPDATE", "opUPDATE")));
    assertThrows(RuntimeException.class, () -> CheckpointMR.TokenizerMapper.parseCheckpoint("Dec 12 04:53"));
    // Cutting the line before start= must throw, not pad the row.
    assertThrows(RuntimeException.class,
        () -> CheckpointMR.TokenizerMapper.parseCheckpoint(LINE.substring(0, LINE.indexOf("\tstart="))));
  }

  // Job C: the reducer writes one total per key.
  @Test
  @SuppressWarnings("unchecked")
  void reducerSumsCounts() throws Exception {
    Reducer<Text, IntWritable, Text, IntWritable>.Context context = mock(Reducer.Context.class);
    new CheckpointMR.IntSumReducer().reduce(new Text("k"),
        Arrays.asList(new IntWritable(1), new IntWritable(2), new IntWritable(3)), context);
    // Matching depends on Text and IntWritable equality: 1+2+3 must be written as a single total
    // of 6.
    verify(context).write(new Text("k"), new IntWritable(6));
  }
}
