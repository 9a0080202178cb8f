package smoke;
import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void res() {
    assertEquals("com.selderix.i9000s.api", RuntimeEnvironment.getApplication().getPackageName());
    assertTrue(com.selderix.i9000s.api.R.style.captureDialogStyle != 0);
    RuntimeEnvironment.getApplication().setTheme(com.selderix.i9000s.api.R.style.captureDialogStyle);
  }
}
