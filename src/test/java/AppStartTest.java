/** Runs AppStart (the start command, and job 0's test) with the rest of the suite, whose classes end in Test. */
public class AppStartTest extends AppStart {
}
