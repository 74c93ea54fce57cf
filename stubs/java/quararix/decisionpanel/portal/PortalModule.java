/* Stand-in for the BI server's portal module: portlet definitions from WEB-INF/systemPortlet.xml and every
 * META-INF/portlet.xml (each <portlet> with <name> and <offline-handler>), and pages built from the host content. */
package quararix.decisionpanel.portal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.GbkJsp;
import quararix.decisionpanel.portal.portlet.IPortletsDefiniens;
import quararix.framework.Framework;

public class PortalModule {
	private static final PortalModule instance = new PortalModule();

	private List<IPortletsDefiniens> definiens;

	public static PortalModule getInstance() {
		return instance;
	}

	private static String text(Element portlet, String tag) {
		NodeList nodes = portlet.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private void read(InputStream in) throws Exception {
		NodeList portlets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("portlet");
		for (int i = 0; i < portlets.getLength(); i++) {
			final String name = text((Element) portlets.item(i), "name");
			final String handler = text((Element) portlets.item(i), "offline-handler");
			definiens.add(new IPortletsDefiniens() {
				public String getName() {
					return name;
				}

				public String getOfflineHandlerClass() {
					return handler;
				}
			});
		}
		in.close();
	}

	public synchronized List<IPortletsDefiniens> getPortletsDefiniens() {
		if (definiens == null) {
			definiens = new ArrayList<IPortletsDefiniens>();
			try {
				InputStream system = ((ServletContext) Framework.getInstance().getServletContext()).getResourceAsStream("/WEB-INF/systemPortlet.xml");
				if (system != null)
					read(system);
				for (InputStream in : GbkJsp.resourceLocator.getAllResourceAsStream("/META-INF/portlet.xml"))
					read(in);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return definiens;
	}

	public PageBO getPageBOForSetting(String pageId) {
		return new PageBO(pageId);
	}
}
