package weblogic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build version of this project, as the pom gives it.
 */
public final class version {
  private version() {
  }

  public static String getBuildVersion() throws IOException {
    InputStream in = version.class.getResourceAsStream("version.properties");
    if (in == null) throw new IOException("version.properties not found");
    try {
      Properties props = new Properties();
      props.load(in);
      return props.getProperty("version");
    } finally {
      in.close();
    }
  }
}
