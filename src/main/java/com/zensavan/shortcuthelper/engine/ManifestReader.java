/*
 * Loads the binary AndroidManifest.xml of an installed package on a background task and renders it
 * as indented XML text or as colour-marked HTML, either whole or as the intent filters of one
 * activity. init stores the package name and callback and schedules run. run finds the APK through
 * PackageManager, parses the manifest entry into the shared Document, sets loaded and, when a
 * document was produced, posts the callback to the main thread. The query and render methods read
 * that Document, so they are only usable once isReady is true. Rendering recurses through element
 * children with appendXml or appendHtml, whose font colours refreshColors takes from the theme.
 */
package com.zensavan.shortcuthelper.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import app.storage.ThemeAttrCache;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManifestReader implements Runnable {
	/**
	 * Supplies the context used to reach PackageManager and the logger used for every failure in
	 * run.
	 */
	private Single services;
	
	private Document manifest;
	
	private ThemeAttrCache themeResolver;
	
	private String packageName;
	private Runnable callback;
	
	/**
	 * Set at the end of run whether or not parsing worked, which is why isReady also checks the
	 * document itself.
	 */
	private boolean loaded;
	
	/**
	 * Font-tag openers spliced around keys, tags and values in the HTML output; refreshColors
	 * replaces all three before most rendering.
	 */
	private String keyColor = "<font color=\"#0099cc\">";
	private String tagColor = "<font color=\"#523ce3\">";
	private String valueColor = "<font color=\"#de6f00\">";

	public ManifestReader(Single services) {
		this.services = services;
	}
	
	
	/**
	 * Writes the XML declaration first, then the element tree from zero indent; every element ends
	 * with its own newline.
	 */
	private String buildXml(Context ctx, Element data) {
		refreshColors(ctx);
		
		StringBuilder b = new StringBuilder();
		
		b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		
		appendXml(data, b, "");
		
		return b.toString();
	}
	
	/**
	 * Expands a relative class name from the manifest to a fully qualified one
	 */
	private String resolveClassName(String className) {
		// With packageName com.a, ".Main" becomes com.a.Main, "x.Y" is returned unchanged and
		// "Main" becomes com.a.Main.
		if(className.startsWith(".")) {
			return this.packageName+className;
		}
		
		if(className.contains(".")) {
			return className;
		}
		
		return this.packageName+"."+className;
	}
	
	private void appendXml(Element element, StringBuilder b, String indent) {
		final String nextIndent = indent+"  ";
		// For an Element the DOM node value is null, so this is true exactly when the element has
		// no children, and such an element prints as self-closing.
		final boolean closed = !element.hasChildNodes() && element.getNodeValue() == null;
		
		
		b.append(indent);
		b.append('<');
		b.append(element.getTagName());
		
		if(element.getNamespaceURI() != null) {
			b.append(' ');
			b.append(element.getNamespaceURI());
		}
		
		if(element.hasAttributes()) {
			NamedNodeMap attributes = element.getAttributes();
			
			for(int i=0;i<attributes.getLength();i++) {
				Node item = attributes.item(i);
				// A single attribute stays on the tag line after a space; with two or more, each
				// goes on its own line one indent step deeper.
				if(i == 0 && attributes.getLength() == 1) {
					b.append(' ');
				}else {
					b.append('\n');
					b.append(nextIndent);
				}
				b.append(item.getNodeName());
				b.append("=\"");
				
				b.append(item.getNodeValue());
				b.append('"');
			}
		}
		
		if(closed) {
			b.append("/>");
		}
		else b.append(">");
		
		if(element.hasChildNodes()) {
			b.append('\n');
			
			NodeList nodes = element.getChildNodes();
			Node item;
			
			for(int i=0;i<nodes.getLength();i++) {
				item = nodes.item(i);
				
				// Only element children recurse; text and other nodes are dropped, so an element
				// with only text children prints an empty open and close pair.
				if(item instanceof Element) appendXml((Element)item, b, nextIndent);
			}
		}
		
		if(!closed) {
			b.append(indent);
			b.append("</");
			b.append(element.getTagName());
			b.append('>');
		}
		
		b.append('\n');
	}
	
	private String buildHtml(Context ctx, Element data) {
		refreshColors(ctx);
		StringBuilder b = new StringBuilder();
		
		// Angle brackets and quotes are written as entities so the HTML shows them as text rather
		// than treating them as markup.
		b.append("&lt;?"+this.keyColor+"xml version=</font>"+this.valueColor + "&quot;1.0&quot;</font>"+this.keyColor+" encoding=</font>"+this.valueColor + "&quot;utf-8&quot;</font>?&gt;<br>");
		
		appendHtml(data, b, "");
		
		return b.toString();
	}

	/**
	 * Returns the first element whose resolved android:name equals the given fully qualified name,
	 * or null when none matches.
	 */
	private Element findByName(NodeList list, String name) {
		Element item;
		
		for(int i=0;i<list.getLength();i++) {
			item = (Element) list.item(i);
			
			// Resolving the manifest value lets callers pass the full class name even when the
			// manifest uses the short ".Main" form.
			if(resolveClassName(item.getAttribute("android:name")).equals(name)) return item;
		}
		
		return null;
	}
	
	private void appendHtml(Element element, StringBuilder b, String indent) {
		// Three non-breaking spaces per level, because HTML collapses ordinary spaces.
		final String nextIndent = indent+"&nbsp;&nbsp;&nbsp;";
		final boolean closed = !element.hasChildNodes() && element.getNodeValue() == null;
		
		b.append(indent);
		b.append("&lt;");
		b.append(this.tagColor);
		b.append(element.getTagName());
		b.append("</font>");
		
		if(element.hasAttributes()) {
			NamedNodeMap attributes = element.getAttributes();
			
			for(int i=0;i<attributes.getLength();i++) {
				Node item = attributes.item(i);
				if(i == 0 && attributes.getLength() == 1) {
					b.append(' ');
				}else {
					b.append("<br>");
					b.append(nextIndent);
				}
				b.append(this.keyColor);
				b.append(item.getNodeName());
				b.append("=</font>"+this.valueColor+"&quot;");
				
				b.append(item.getNodeValue());
				b.append("&quot;</font>");
			}
		}
		
		if(closed) {
			b.append("/&gt;");
		}
		else b.append("&gt;");
		
		if(element.hasChildNodes()) {
			b.append("<br>");
			
			NodeList nodes = element.getChildNodes();
			Node item;
			
			for(int i=0;i<nodes.getLength();i++) {
				item = nodes.item(i);
				
				if(item instanceof Element) appendHtml((Element)item, b, nextIndent);
			}
		}
		
		if(!closed) {
			b.append(indent);
			b.append("&lt;/");
			b.append(this.tagColor);
			b.append(element.getTagName());
			b.append("</font>&gt;");
		}
		
		b.append("<br>");
	}
	
	private void refreshColors(Context ctx) {
		// Masking with 0xFFFFFF drops the alpha byte so six hex digits remain, e.g. 0xFF3366CC
		// becomes #3366CC.
		this.tagColor = String.format("<font color=\"#%06X\">", themeResolver.getColor(ctx, R.attr.mainThemeColor)&0xFFFFFF);
		this.valueColor = String.format("<font color=\"#%06X\">", themeResolver.getColor(ctx, R.attr.secondaryThemeColor)&0xFFFFFF);
		
		// The key colour is fixed rather than themed; %H prints the Integer's hash code, which
		// equals its value, in upper-case hex.
		this.keyColor = String.format("<font color=\"#%H\">", 0x888888);
	}
	
	/**
	 * Returns the loaded manifest as xml
	 */
	public String getManifestXml(Context ctx) {
		return buildXml(ctx, this.manifest.getDocumentElement());
	}

	/**
	 * Returns all included intent filters for specified class
	 * @param ctx
	 * @param className name of class
	 * @return formatted string
	 */
	public String getIntentFiltersXml(Context ctx, String className) {
		refreshColors(ctx);
		
		Element activity = findActivity(className);
		
		if(activity != null) {
			StringBuilder b = new StringBuilder();
			
			// getElementsByTagName searches all descendants in document order, and each filter is
			// printed from zero indent, one after another.
			NodeList nodes = activity.getElementsByTagName("intent-filter");
			Element node;
			
			for(int i=0;i<nodes.getLength();i++) {
				node = (Element) nodes.item(i);
				
				appendXml(node, b, "");
			}
			
			return b.toString();
		}
		
		// An unknown class name gives an empty string rather than null.
		return "";
	}

	/**
	 * Returns the loaded manifest as html text
	 */
	public String getManifestHtml(Context ctx) {
		return buildHtml(ctx, this.manifest.getDocumentElement());
	}
	
	
	/**
	 * Returns all included intent filters for specified class as html text
	 */
	public String getIntentFiltersHtml(Context ctx, String className) {
		Element activity = findActivity(className);
		
		if(activity != null) {
			StringBuilder b = new StringBuilder();
			
			NodeList nodes = activity.getElementsByTagName("intent-filter");
			Element node;
			
			for(int i=0;i<nodes.getLength();i++) {
				node = (Element) nodes.item(i);
				
				appendHtml(node, b, "");
			}
			
			return b.toString();
		}
		
		return "";
	}
	
	/**
	 * Finds the activity element for a class; an alias without intent filters resolves to its target activity
	 */
	public Element findActivity(String className) {
		Element resultNode = null;
		
		// Only the first application element is searched; without one the method returns null.
		NodeList list = manifest.getDocumentElement().getElementsByTagName("application");
		
		if(list.getLength() > 0 && list.item(0) instanceof Element) {
			Element app = (Element) list.item(0);
			
			// An activity wins over an alias with the same name.
			resultNode = findByName(app.getElementsByTagName("activity"), className);
			if(resultNode != null) return resultNode;
			
			resultNode = findByName(app.getElementsByTagName("activity-alias"), className);
			// An alias with its own intent filters is returned as is; one without is followed to
			// its targetActivity, resolved like any other name, and that lookup's result, null if
			// the target is absent, replaces it.
			if(resultNode != null && resultNode.getElementsByTagName("intent-filter").getLength() == 0) {
				resultNode = findActivity(resolveClassName( resultNode.getAttribute("android:targetActivity") ));
			}
		}
		
		return resultNode;
	}

	/**
	 * Starts loading the manifest of the specified package; the handler is run once it has been parsed
	 */
	public void init(String packageName, Runnable handler) {
		this.packageName = packageName;
		this.callback = handler;
		
		// The callback posted at the end of run is how the caller learns that the document is
		// ready.
		TaskExecutor.INSTANCE.execute(this);
		
		// refreshColors reads colours through this resolver.
		this.themeResolver = new ThemeAttrCache();
	}
	
	
	/**
	 * Returns loading status of manifest reader
	 * @return true if manifest is loaded and can be viewed, false otherwise
	 */
	public boolean isReady() {
		return (this.loaded && this.manifest != null && this.manifest.getDocumentElement() != null);
	}


	@Override
	public void run() {
		File file = null;
		
		PackageInfo info = null;
		
		try{
			PackageManager mgr = services.context.getPackageManager();
			// NameNotFoundException is logged and leaves info null, so run goes straight to
			// setting loaded with no document.
			info = mgr.getPackageInfo(this.packageName, 0);
		}catch(PackageManager.NameNotFoundException ex) {
			services.logger.logException("Fail to obtain package info", ex);
		}
		
		// publicSourceDir is the path of the package's APK file.
		if(info != null) file = new File(info.applicationInfo.publicSourceDir);
		
		if(file != null) try{
			ZipFile zipFile = new ZipFile(file);
			InputStream stream = null;
			
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			ZipEntry entry;
			
			while(entries.hasMoreElements()) {
				entry = entries.nextElement();
				
				// Only an entry named exactly AndroidManifest.xml at the archive root is used.
				if("AndroidManifest.xml".equals(entry.getName())) {
					stream = zipFile.getInputStream(entry);
					break;
				}
			}
			
			if(stream != null) {
				{
					BinaryXmlParser appt = new BinaryXmlParser();
					try {
						// On ParserConfigurationException the manifest stays null; other failures
						// while reading fall to the outer catch.
						this.manifest = appt.parse(stream);
					} catch (ParserConfigurationException ex) {
						services.logger.logException("Fail to parse manifest", ex);
					}
				}
				stream.close();
			}
			
			zipFile.close();
		}catch(Throwable th){
			services.logger.logException("Fail to read apk file", th);
		}
		
		this.loaded = true;
		// The callback runs on the main thread and only when a Document exists; after a failure no
		// callback is posted and isReady stays false.
		if(manifest != null && this.callback != null) TaskExecutor.INSTANCE.runOnMain(this.callback);
		
	}

}
