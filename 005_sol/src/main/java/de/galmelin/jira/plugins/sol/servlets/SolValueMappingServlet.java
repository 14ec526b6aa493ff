/*
 * Renders the value-mapping page for one mapping entry, chosen by the mappingEntryId parameter,
 * after the web-sudo and authorization checks. The entry comes from SolMappingDao. A missing,
 * non-numeric or unknown id redirects to the mapping management page. For an entry that is found,
 * the template receives the entry, its parent mapping and a title from getTitle, which looks up
 * the entry's local id through Jira's FieldManager.
 */
package de.galmelin.jira.plugins.sol.servlets;

import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.galmelin.jira.plugins.sol.ao.SolMapping;
import de.galmelin.jira.plugins.sol.ao.SolMappingEntry;
import de.galmelin.jira.plugins.sol.ao.dao.SolMappingDao;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent 
public class SolValueMappingServlet extends AbstractSolServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(SolValueMappingServlet.class);

    /**
     * The three slots are filled, in order, with the entry's interface id, the local field name
     * and the local field id.
     */
    private static final String DISPLAY_TEMPLATE = "%s --> %s (id:%s)"; 

    private final SolMappingDao solMappingDao;
    private final WebSudoManager webSudoManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PageBuilderService pageBuilderService;
    private final FieldManager fieldManager;

    @Autowired
    public SolValueMappingServlet(final SolMappingDao solMappingDao, @ComponentImport final UserManager userManager,
        @ComponentImport final WebSudoManager webSudoManager, @ComponentImport final LoginUriProvider loginUriProvider,
        @ComponentImport final TemplateRenderer templateRenderer,
        @ComponentImport final ApplicationProperties applicationProperties,
        @ComponentImport final PageBuilderService pageBuilderService,
        @ComponentImport final FieldManager fieldManager) {
      super(applicationProperties, userManager);
      this.solMappingDao = solMappingDao;
      this.webSudoManager = webSudoManager;
      this.loginUriProvider = loginUriProvider;
      this.templateRenderer = templateRenderer;
      this.pageBuilderService = pageBuilderService;
      this.fieldManager = fieldManager;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
      try {
        // With no web-sudo session this throws, and the catch at the end starts the web-sudo
        // prompt.
        webSudoManager.willExecuteWebSudoRequest(request);
        if (!isAuthorized(request)) {
          response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
          return;
        }
        LOG.debug("[TWXC]request.getParameterMap(): " + request.getParameterMap().keySet());

        String mappingEntryId = request.getParameter("mappingEntryId");
        LOG.debug("[TWXC]mappingEntryId: " + mappingEntryId);
        SolMappingEntry solMappingEntry = null;
        // isNumeric rejects null and empty ids. A digits-only id too large for an int throws
        // inside the try; the error is logged and the entry stays null.
        if (StringUtils.isNumeric(mappingEntryId)) {
          try {
            solMappingEntry = solMappingDao.findSolMappingEntryById(Integer.parseInt(mappingEntryId));
          } catch (Exception e) {
            LOG.error("[TWXC]Could not get MappingEntry for " + mappingEntryId, e);
          }
        }
        // Every failed lookup ends here: the user is redirected, and the method returns before the
        // page resources or the template are touched.
        if (solMappingEntry == null) {
          response.sendRedirect(getBaseUrl() + "/plugins/servlet/cwx-sol/mapping/manage");
          LOG.error("[TWXC]Could not get MappingEntry for " + mappingEntryId);
          return;
        }
        // The parent mapping is read from the entry and given to the template next to it, so the
        // page can show both.
        SolMapping solMapping = solMappingEntry.getSolMapping();

        // adding resources
        pageBuilderService.assembler().resources().requireContext("cwx.sol.value.mapping");

        // setting the context variables
        final Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", getBaseUrl());
        context.put("solMappingEntry", solMappingEntry);
        // The title can be an empty string when the entry's local id matches no orderable field.
        context.put("solMappingEntryTitle", getTitle(solMappingEntry));
        context.put("solMapping", solMapping);

        response.setContentType("text/html;charset=utf-8");
        templateRenderer.render("templates/sol/servlets/sol-value-mapping.vm", context, response.getWriter());
      } catch (final WebSudoSessionException wes) {
        webSudoManager.enforceWebSudoProtection(request, response);
      }
    }


    /**
     * Formats the entry as interface id, local field name and local field id. For example,
     * interface id "prio" with local field "Priority", id "priority", gives "prio --> Priority
     * (id:priority)". If getOrderableField returns null for the local id, the method returns an
     * empty string instead.
     */
    public String getTitle(final SolMappingEntry solMappingEntry) {
      String renderText = "";
      String localFieldId = solMappingEntry.getLocalId();
      OrderableField<?> localField = fieldManager.getOrderableField(localFieldId);
      if (localField != null) {
        String remoteFieldId = solMappingEntry.getInterfaceId();
        renderText = String.format(DISPLAY_TEMPLATE, remoteFieldId, localField.getName(), localField.getId());
      }
      return renderText;
    }
}
