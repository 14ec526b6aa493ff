/** Stand-in host: UPM's {@code PluginLicenseManager}. The stand-in has no licence, always. */
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.springframework.stereotype.Component;

@Component
public class NoLicensePluginLicenseManager implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
