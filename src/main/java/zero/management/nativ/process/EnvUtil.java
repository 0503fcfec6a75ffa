package zero.management.nativ.process;

/**
 * The environment of this process, and expansion of variable references in NAME=value entries.
 */
public interface EnvUtil {

    String getenv(String envVar);

    String[] getEnvironment();

    String[] expandEnvironment(String[] env);
}
