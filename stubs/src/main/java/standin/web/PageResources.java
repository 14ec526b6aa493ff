/** Stand-in host: the web-resource manager's {@code PageBuilderService}; the contexts the page of the current request requires. */
package standin.web;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records, per request thread, the web-resource contexts the page being rendered requires, in the order required.
 * The host clears them when a request begins ({@link #clear()}) and, when the page is written, links the JS/CSS of
 * the {@code <web-resource>} modules in those contexts into it ({@link #getRequiredContexts()}).
 */
@Component
public class PageResources implements PageBuilderService, WebResourceAssembler, RequiredResources {
    private final ThreadLocal<Set<String>> contexts = ThreadLocal.withInitial(LinkedHashSet::new);

    @Override
    public WebResourceAssembler assembler() {
        return this;
    }

    @Override
    public RequiredResources resources() {
        return this;
    }

    @Override
    public RequiredResources requireContext(String context) {
        contexts.get().add(context);
        return this;
    }

    /** Host hook: the contexts required on this thread since the last {@link #clear()}, in the order required. */
    public List<String> getRequiredContexts() {
        return new ArrayList<>(contexts.get());
    }

    /** Host hook: forgets the contexts of this thread (at the start and end of a request). */
    public void clear() {
        contexts.remove();
    }
}
