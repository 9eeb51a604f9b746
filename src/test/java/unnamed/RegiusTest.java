package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One MIDlet boot per JVM: the jobs run in the order a player meets them, the rules after them. */
@RunWith(Suite.class)
@Suite.SuiteClasses({ BootJobs.class, MenuJobs.class, GameJobs.class, TutorialJobs.class, PhoneJobs.class, GridRules.class, LoaderRules.class, ExitJob.class })
public class RegiusTest {
}
