/*
 * Builds a View from a view XML document. loadView parses the stream, then walks the root
 * element's children three times: variables and params first, then links, then items, so buttons
 * can resolve link names that are declared anywhere in the file. loadItem picks a loader for each
 * item element by its tag. The constructor fixes the tag and attribute names once, depending on
 * whether the application is v3. A failure in one element is added to the view's error list and
 * the load continues, and every loader builds against the shared view field set by the most recent
 * loadView call.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.FormatString;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.XmlSchemaParser;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;
import com.brinorio.xml.ParseTracer;
import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlViewParser
{
    private static final Logger log = Logger.get("XmlViewParser");
    
    /**
     * Fallback for tags loadItem does not recognise; while it is null, unknown tags yield a null
     * item, which the callers skip.
     */
    private ParserPluginManager plugins;

    /**
     * The view being built, assigned at the start of loadView and read by every item loader, so
     * one parser instance builds one view at a time.
     */
    private View view;
    private Application application;
    private XmlSchemaParser schemaParser;
    /**
     * Cached from the application; besides choosing tag names, it decides which list tags loadItem
     * accepts and whether buttons fall back to the 'action' attribute.
     */
    private boolean v3;

    /**
     * The null key maps a missing style attribute to 0; HashMap accepts null keys.
     */
    private static final Map<String, Integer> STYLE_MAP = new HashMap<String, Integer>();
    
    static {
        STYLE_MAP.put(null, 0);
        STYLE_MAP.put("labels_above", 1);
        STYLE_MAP.put("labels_left", 2);
    }
    
    /**
     * Unknown style values, for example "labels_right", find no entry and fall back to 0, the same
     * as an absent attribute.
     */
    private static int getLabelStyle(Element e) {
        String style = attribute(e, "style");
        Integer i = STYLE_MAP.get(style);
        return i == null ? 0 : i;
    }

    /**
     * Splits on commas and parses each piece, so "1,2,3" gives [1, 2, 3]. Pieces are not trimmed,
     * so "1, 2" fails on " 2", and an empty value fails on its single empty piece; the failure is
     * rethrown as a CodeError that quotes the whole input.
     */
    private static Object[] parseIntegerArray(String a) throws CodeError {
        String[] s;
        Object[] r;
        try {
            s = a.split(",");
            r = new Object[s.length];
            for (int i = 0; i < s.length; ++i) r[i] = Integer.valueOf(s[i]);
            return r;
        } catch (NumberFormatException e) {
            throw new CodeError("Cannot parse array '" + a + "'", e);
        }
    }

    /**
     * Pieces are kept exactly as written, so "a, b" yields "a" and " b"; String.split drops
     * trailing empty pieces, so "a,b," yields two values.
     */
    private static Object[] parseStringArray(String a) throws CodeError {
        String[] s;
        Object[] r;
        s = a.split(",");
        r = new Object[s.length];
        for (int i = 0; i < s.length; ++i) r[i] = s[i];
        return r;
    }
    
    /**
     * Keeps CodeErrors as they are and wraps anything else, so the view's error list holds only
     * CodeError instances.
     */
    private static void error(View view, Exception e) {
        if (e instanceof CodeError)
            view.getErrors().add((CodeError) e);
        else
            view.getErrors().add(new CodeError(e));
    }

    /**
     * Element names for each item kind, fixed in the constructor by application version and
     * compared against tags in loadItem.
     */
    private final String textInputTag;
    private final String dateInputTag;
    private final String datetimeInputTag;
    private final String checklistInputTag;
    private final String singleChoiceDropdownTag;
    private final String singleChoiceRadioTag;
    private final String infoTableTag;
    private final String scanBarcodeTag;
    private final String captureSignatureTag;
    private final String capturePhotoTag;
    private final String displayPhotoTag;
    private final String captureCoordinatesTag;
    
    /**
     * Name of the row elements inside an info table; in the older format rows are written as
     * "info" elements.
     */
    private final String tableRowTag;
    private final String onChangeAttribute;
    private final String onPressAttribute;

	private final String onScanAttribute;

	private final String queryAttribute;

    /**
     * Tag and attribute names depend on the application version; fixed tags such as "info",
     * "button" and "heading" are matched directly in loadItem.
     */
    public XmlViewParser(Application application)
    {
        this.application = application;
        // Used during the first pass of loadView to turn var and param elements into Variables.
        this.schemaParser = new XmlSchemaParser(application, application.getSchema());

        v3 = application.isV3();

        // In the older format both single-choice tags are "selectbox", so loadSelectBoxItem tells
        // radio from dropdown by a type attribute instead of by tag.
        if (v3) {
            textInputTag = "text-input";
            dateInputTag = "date-input";
            datetimeInputTag = "datetime-input";
            checklistInputTag = "multiple-choice-checklist";
            singleChoiceDropdownTag = "single-choice-dropdown";
            singleChoiceRadioTag = "single-choice-radio";
            infoTableTag = "info-table";
            scanBarcodeTag = "scan-barcode";
            captureSignatureTag = "capture-signature";
            capturePhotoTag = "capture-photo";
            displayPhotoTag = "display-photo";
            captureCoordinatesTag = "capture-coordinates";
            tableRowTag = "row";
            onChangeAttribute = "on-change";
            onPressAttribute = "on-press";
            onScanAttribute = "on-scan";
            queryAttribute = "query";

        } else {
            textInputTag = "textinput";
            dateInputTag = "date";
            datetimeInputTag = "datetime";
            checklistInputTag = "checklist";
            singleChoiceDropdownTag = "selectbox";
            singleChoiceRadioTag = "selectbox";
            infoTableTag = "table";
            scanBarcodeTag = "barcode";
            captureSignatureTag = "signature";
            capturePhotoTag = "picture";
            displayPhotoTag = "viewpicture";
            captureCoordinatesTag = "gps";
            tableRowTag = "info";
            onChangeAttribute = "on-change";
            onPressAttribute = "onpress";
            onScanAttribute = "on-scan";
            queryAttribute = "collection";
        }
    }
    
    /**
     * Optional; it must be set before loading for plugin-handled tags to produce items.
     */
    public void setPlugins(ParserPluginManager plugins) {
        this.plugins = plugins;
    }

    /**
     * Parses the stream with path plus ".view.xml" as its source name, then delegates to the
     * Element overload. The finally block clears ParseTracer even when parsing or loading throws,
     * so no source position carries over to later loads.
     */
    public View loadView(String path, InputStream in) throws IOException
    {
        try {
            Document doc;
            List<CodeError> errors;
            View view;

            doc = XmlHelper.parse(in, path + ".view.xml");
            errors = XmlHelper.getErrors(doc);

            view = loadView(path, doc.getDocumentElement());
            // XML parse errors are inserted at index 0 so they come before the errors found while
            // loading items.
            view.getErrors().addAll(0, errors);
            
            return view;
        } finally {
            ParseTracer.clear();
        }
    }
    
    /**
     * Creates the view and stores it in the view field, loads its script, then makes three passes
     * over the child elements. Only IOException escapes; other failures are recorded on the view,
     * and the view is returned with whatever was loaded before the failure.
     */
    public View loadView(String path, Element element) throws IOException
    {
        String title;
        
        if (element == null)
            title = null;
        else 
            title = attribute(element, "title");
        view = new View(application, path, new FormatString(title));
        try {

            // Runs before any child is read; an IOException here is rethrown by the outer catch
            // rather than recorded.
            view.loadScript();
            view.setNativeImplementation(attribute(element, "native"));

            view.getContent().setLabelStyle(getLabelStyle(element));

            // Pass one registers variables and parameters on the view before any link or item is
            // loaded.
            for (Element e : new ElementIterator(element)) {
                ParseTracer.setSourcePosition(e);
                // Each element has its own try, so one bad declaration is recorded and the loop
                // goes on to the next element.
                try {
                    if (e.getTagName().equals("var")) {
                        Variable v = schemaParser.loadVariable(e);
                        view.addVariable(v);
                    } else if (e.getTagName().equals("param")) {
                        Variable v = schemaParser.loadVariable(e);
                        view.addParameter(v);
                    }
                } catch (Exception e2) {
                    error(view, e2);
                }
            }
            
            // Links are loaded in a separate pass ahead of items because loadButton looks them up
            // by name with view.getLink and throws UndefinedError when the name is unknown.
            for (Element e : new ElementIterator(element)) {
                ParseTracer.setSourcePosition(e);
                try {
                    if (e.getTagName().equals("link")) {
                        view.addLink(loadLink(e));
                    }
                } catch (Exception e2) {
                    error(view, e2);
                }
            }

            // Every child reaches loadItem, including var, param and link elements; these match no
            // built-in tag, so they produce an item only if a plugin returns one.
            for (Element e : new ElementIterator(element)) {
                ParseTracer.setSourcePosition(e);
                try {
                    ViewItem item;
                    item = loadItem(e);
                    if (item != null) {
                        view.addChild(item);
                    }
                } catch (Exception e2) {
                    error(view, e2);
                }
            }

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            error(view, e);
        }

        return view;
    }

    /**
     * Chooses a loader by tag, checking the tags in the order below and taking the first match.
     * For example, a non-v3 "object-table" goes to loadListV2, while a v3 one goes to
     * loadObjectTable. When no tag matches and no plugins are set, the result is null and no
     * generic attributes are applied.
     */
    public ViewItem loadItem(Element element) throws CodeError
    {
        ViewItem item;
        String tag;


        // Setting the position here also covers nested elements reached through loadColumns and
        // loadMenu, which do not set it themselves.
        ParseTracer.setSourcePosition(element);

        tag = element.getTagName();
        if (tag.equals(textInputTag)) {
            item = loadTextInputItem(element);
        } else if (tag.equals("info")) {
            item = loadInfoItem(element);
        } else if (tag.equals("heading")) {
            item = loadHeadingItem(element);
        } else if (tag.equals("button")) {
            item = loadButton(element);
        } else if (!v3 && (tag.equals("list") || tag.equals("object-table"))) {
            item = loadListV2(element);
        } else if (v3 && (tag.equals("object-list") || tag.equals("object-dropdown"))) {
            item = loadObjectList(element);
        } else if (v3 && tag.equals("object-table")) {
            item = loadObjectTable(element);
        } else if (tag.equals(dateInputTag)) {
            item = loadDateItem(element);
        } else if (tag.equals(datetimeInputTag)) {
            item = loadDateTimeItem(element);
        } else if (tag.equals(singleChoiceDropdownTag) || tag.equals(singleChoiceRadioTag)) {
            item = loadSelectBoxItem(element);
        } else if (tag.equals(checklistInputTag)) {
            item = loadChecklistItem(element);
        } else if (tag.equals(scanBarcodeTag)) {
            item = loadBarcodeItem(element);
        } else if (tag.equals(captureSignatureTag)) {
            item = loadSignatureItem(element);
        } else if (tag.equals(capturePhotoTag)) {
            item = loadPictureItem(element);
        } else if (tag.equals(displayPhotoTag)) {
            item = loadViewPictureItem(element);
        } else if (tag.equals("html")) {
            item = loadHtmlItem(element);
        } else if (tag.equals(captureCoordinatesTag)) {
            item = loadGpsItem(element);
        } else if (tag.equals("sidebar")) {
            item = loadSidebar(element);
        } else if (tag.equals("columns")) {
            item = loadColumns(element);
        } else if (tag.equals("menu")) {
            item = loadMenu(element);
        } else if (tag.equals(infoTableTag)) {
            item = loadTable(element);
        } else if (tag.equals("display-image")) {
            item = loadDisplayImageItem(element);
        } else if (plugins != null) {
            item = plugins.loadItem(this, element);
        } else {
            item = null;
        }
        
        // Applied after the type-specific loader, so plugin items also receive id, required,
        // show-if and hide-if.
        loadGenericAttributes(element, item);
        
        return item;
    }

    /**
     * Only attributes that are present are applied. Any required value other than exactly "true",
     * such as "yes", sets required to false. Show-if and hide-if are stored as raw strings, and an
     * item may carry both.
     */
    private void loadGenericAttributes(Element element, ViewItem item) {
        /*
         * Attributes shared by all item types are applied here, in one place,
         * rather than in each of the individual load methods.
         */
        if (item != null) {
            String value;

            value = attribute(element, "id");
            if (value != null) {
                item.setId(value);
            }

            value = attribute(element, "required");
            if (value != null) {
                item.setRequired(value.equals("true"));
            }

            String showIf = attribute(element, "show-if");
            String hideIf = attribute(element, "hide-if");

            if (showIf != null)
                item.setShowIf(showIf);
            if (hideIf != null)
                item.setHideIf(hideIf);

        }
    }

    /**
     * Label, bind and source are passed as given; a missing attribute is passed on as null.
     */
    public PictureItem loadPictureItem(Element element) throws CodeError {
        FormatString label = FormatString.construct(attribute(element, "label"));
        String bind = attribute(element, "bind");
        String source = attribute(element, "source");
        String onCapture = attribute(element, "on-capture");
		PictureItem pictureItem = new PictureItem(view, label, bind, source);
		pictureItem.setOnCapture(onCapture);
		return pictureItem;
	}

	/**
	 * Chooses the item class from the tag and, in the older format, from the type attribute. For
	 * example, <selectbox type="radio"> gives a radio item, while a missing type or "dropdown"
	 * gives a dropdown. Any other tag throws, which can only happen when this method is called
	 * directly, for example by a plugin.
	 */
	public SingleChoiceItem loadSelectBoxItem(Element element) throws CodeError {
		String tag = element.getTagName();
		FormatString label = constructLabel(element);
		String bind = attribute(element, "bind");
		
		SingleChoiceItem si;
		if (tag.equals("selectbox")) {
			String type = attribute(element, "type");
			if (type == null) {
				si = new SingleChoiceDropdownItem(view, label, bind);
			} else if (type.equals("radio")) {
				si = new SingleChoiceRadioItem(view, label, bind);
			} else {
				si = new SingleChoiceDropdownItem(view, label, bind);
			}
		} else if (tag.equals("single-choice-radio")) {
		    si = new SingleChoiceRadioItem(view, label, bind);
		} else if (tag.equals("single-choice-dropdown")) {
		    si = new SingleChoiceDropdownItem(view, label, bind);
		} else {
			throw new CodeError("Invalid tag: " + tag);
		}

		// How options are parsed depends on the binding's type: a SingleChoiceStringType binding
		// keeps strings, and any other binding needs integers. For example, options="a,b" on a
		// non-string binding throws a CodeError.
		String options = attribute(element, "options");
		if (options != null) {
            if (si.getBindingType() instanceof SingleChoiceStringType)
                si.setOptions(parseStringArray(options));
            else
                si.setOptions(parseIntegerArray(options));
		}
		return si;
	}
	
	/**
	 * Checklist options are parsed as integers whatever the binding's type.
	 */
	public ChecklistItem loadChecklistItem(Element element) throws CodeError {
		ChecklistItem checklist;
		checklist = new ChecklistItem(view, constructLabel(element), attribute(element, "bind"));

		String options = attribute(element, "options");
		if (options != null) {
			checklist.setOptions(parseIntegerArray(options));
		}
		return checklist;
	}
	
	/**
	 * The prompt is read separately from the label; types and extensions are passed on as raw
	 * strings.
	 */
	public BarcodeItem loadBarcodeItem(Element element) throws CodeError {
		FormatString prompt = FormatString.construct(attribute(element, "prompt"));
		String types = attribute(element, "types");
		String bind = attribute(element, "bind");
		String extensions = attribute(element, "extensions");
		String onScan = attribute(element, onScanAttribute);
		
		BarcodeItem barcodeItem = new BarcodeItem(view, constructLabel(element), bind, prompt, types, extensions);
		barcodeItem.setOnScan(onScan);
		return barcodeItem;
	}

	public ViewPictureItem loadViewPictureItem(Element element) throws CodeError {
		String bind = attribute(element, "bind");
		return new ViewPictureItem(view, constructLabel(element), bind);
	}

	/**
	 * The on-capture handler name is stored as given, or as null when absent.
	 */
	public SignatureItem loadSignatureItem(Element element) throws CodeError {
		String bind = attribute(element, "bind");
		String onCapture = attribute(element, "on-capture");
		SignatureItem signatureItem = new SignatureItem(view, constructLabel(element), bind);
		signatureItem.setOnCapture(onCapture);
		return signatureItem;
	}

	/**
	 * Has no label; the src attribute becomes a format string.
	 */
	public HtmlItem loadHtmlItem(Element element) throws CodeError {
		String src = attribute(element, "src");
		return new HtmlItem(view, FormatString.construct(src));
	}

    public DisplayImageItem loadDisplayImageItem(Element element) throws CodeError {
        String src = attribute(element, "src");
        return new DisplayImageItem(view, FormatString.construct(src));
    }

    public DateItem loadDateItem(Element element) throws CodeError {
        return new DateItem(view, constructLabel(element), attribute(element, "bind"));
    }

    public DateTimeItem loadDateTimeItem(Element element) throws CodeError {
        return new DateTimeItem(view, constructLabel(element), attribute(element, "bind"));
    }

	public GpsItem loadGpsItem(Element element) throws CodeError {
		String bind = attribute(element, "bind");
		String onChange = attribute(element, onChangeAttribute);
		GpsItem gpsItem = new GpsItem(view, constructLabel(element), bind);
		gpsItem.setOnChange(onChange);
		return gpsItem;
	}

	public TextInputItem loadTextInputItem(Element element) throws CodeError
    {
        String bind = attribute(element, "bind");
        
        return new TextInputItem(view, constructLabel(element), bind);
    }

    /**
     * The value attribute takes precedence; the element's text content is used when construct
     * returns null for the value attribute.
     */
    public HeadingItem loadHeadingItem(Element element) throws CodeError
    {
        HeadingItem heading;
    
        heading = new HeadingItem(view);
        FormatString value = FormatString.construct(attribute(element, "value"));
        if (value == null) value = FormatString.construct(element.getTextContent());
        heading.setLabel(value);
    
        return heading;
    }

	/**
	 * Same fallback as headings: the value attribute first, else the element's text content; the
	 * binding is set separately from the value.
	 */
	public InfoItem loadInfoItem(Element element) throws CodeError
    {
        InfoItem info;

        info = new InfoItem(view, constructLabel(element));
        info.setBinding(attribute(element, "bind"));
        FormatString value = FormatString.construct(attribute(element, "value"));
        if (value == null) value = FormatString.construct(element.getTextContent());
        info.setValue(value);

        return info;
    }
	
	/**
	 * The label attribute, built with FormatString.construct; the loaders share this helper.
	 */
	public static FormatString constructLabel(Element element) {
		return FormatString.construct(attribute(element, "label"));
	}

    public ButtonItem loadButton(Element element) throws CodeError
    {
        FormatString label;
        ButtonItem button;

        label = new FormatString(attribute(element, "label"));
        button = new ButtonItem(view, label);

        String onPress = attribute(element, onPressAttribute);
        // Only the older format falls back to 'action', and it logs a deprecation warning when it
        // does; v3 buttons ignore that attribute.
        if (onPress == null && !v3) {
			onPress = attribute(element, "action");
            if (onPress != null) log.warn("'action' attribute on buttons is deprecated, use '"+onPressAttribute+"' instead.");
        }
		button.setOnPress(onPress);

		String linkRef = attribute(element, "link");
		Link link = null;

		if (linkRef != null) {
			// A link value starting with "/" builds a new link named "<internal>" on the spot, for
			// example "/next" gives path "next". It does not need a declared link element and is
			// not added to the view's link list.
			if (linkRef.startsWith("/")) {
				// Deprecated old link style
				log.warn("Deprecated old link style used in " + view.getPath() + ": '" + linkRef + "'");
				link = new Link(view, "<internal>", linkRef.substring(1));
				button.setLink(link);
			} else {
				// A named reference must match a link loaded in the second pass of loadView;
				// otherwise the UndefinedError is recorded for this button.
				link = view.getLink(linkRef);
				if (link == null) throw new UndefinedError(linkRef); 
				button.setLink(link);
			}
		}

		// Validation stays on unless the attribute is exactly "false"; "False" leaves it on.
		button.setValidating(!"false".equals(attribute(element, "validate")));

        String oncomplete = attribute(element, "oncomplete");
        // Oncomplete is written to the link only when a link was set and it has no ondismiss; an
        // explicit ondismiss on the link wins.
        if (oncomplete != null && link != null && link.getOnDismiss() == null) {
            // You can set oncomplete on a button. This translates to setting
            //  ondismiss on the named link if ondismiss is null.
            link.setOnDismiss(oncomplete);
        }
        
        button.setIconRef(FormatString.construct(attribute(element, "icon")));
        button.setSubtext(FormatString.construct(attribute(element, "subtext")));

        return button;
    }
    
    /**
     * Only "item" children are read. Their state is "active" mapped to 1 and "disabled" mapped to
     * 2, with any other or missing value mapped to 0. Sidebar items do not go through loadItem, so
     * their generic attributes are applied here.
     */
    public Sidebar loadSidebar(Element element) throws CodeError 
    {
    	Sidebar sidebar = new Sidebar(view);
		for (Element e : new ElementIterator(element, "item")) {
			String stateString = attribute(e, "state");
			int state;
			if (stateString == null) {
				state = 0;
			} else if (stateString.equals("active")) {
				state = 1;
			} else if (stateString.equals("disabled")) {
				state = 2;
			} else {
				state = 0;
			}
			Sidebar.Item item = sidebar.addItem(new FormatString(e.getTextContent()), state);
			item.setIconRef(FormatString.construct(attribute(e, "icon")));
			loadGenericAttributes(e, item);
		}
		return sidebar;
	}

    /**
     * Each "column" child becomes a Column, and its children are loaded through loadItem, which
     * can recurse into nested columns, menus or tables. Null items from unknown tags are skipped.
     */
    public ColumnGroup loadColumns(Element element) throws CodeError {
        ColumnGroup cg = new ColumnGroup(view);
        for (Element c : new ElementIterator(element, "column")) {
            FormatString label = FormatString.construct(attribute(c, "label"));
            Column col = new Column(view, label);
            // A column's own style, else the one set on the columns element
            col.setLabelStyle(getLabelStyle(c.hasAttribute("style") ? c : element));
            for (Element e : new ElementIterator(c)) {
                ViewItem item = loadItem(e);
                if (item != null) col.add(item);
            }
            cg.add(col);
        }
        return cg;
    }

    /**
     * Every child must load as a ButtonItem. A null item from an unknown tag also fails the
     * instanceof test, and the resulting throw discards the whole menu.
     */
    public MenuItem loadMenu(Element element) throws CodeError {
        FormatString l = FormatString.construct(attribute(element, "label"));
        MenuItem menu = new MenuItem(view, l);
        for (Element e : new ElementIterator(element)) {
			ViewItem childItem = loadItem(e);
			if (!(childItem instanceof ButtonItem))
				throw new CodeError("Only <button> may be added to a <menu>");
            menu.add((ButtonItem) childItem);
        }
        return menu;
    }

    /**
     * Header text comes from the camel-case headingLabel and headingValue attributes. Rows use
     * tableRowTag and bypass loadItem, so generic attributes are applied to each row here.
     */
    public TableItem loadTable(Element element) throws CodeError
    {
        FormatString labelHeading;
        FormatString valueHeading;
        TableItem table;

        table = new TableItem(view);

        labelHeading = FormatString.construct(attribute(element, "headingLabel"));
        valueHeading = FormatString.construct(attribute(element, "headingValue"));
        table.setLabelHeading(labelHeading);
        table.setValueHeading(valueHeading);

        for (Element e : new ElementIterator(element, tableRowTag)) {
			InfoItem childItem = loadInfoItem(e);
			loadGenericAttributes(e, childItem);
			table.add(childItem);
		}

        return table;
    }

    /**
     * Older-format list. The list type comes from the type attribute through ListItem.getListType,
     * and the collection comes from queryAttribute, which is "collection" in this format.
     */
    public ListItem loadListV2(Element element) throws CodeError
    {
        ListItem list;
        FormatString label;
        FormatString emptyText;
        String collection, bind;
        int listType;
        String listTypeString;

        label = FormatString.construct(attribute(element, "label"));
        collection = attribute(element, queryAttribute);
        bind = attribute(element, "bind");
        emptyText = FormatString.construct(attribute(element, "emptyMessage"));
        listTypeString = attribute(element, "type");
        listType = ListItem.getListType(listTypeString);
        
        list = new ListItem(view, label, collection, bind, listType, emptyText);

        for (Element e : new ElementIterator(element, "action")) {
            list.addAction(loadListAction(e));
        }

        // Any column child switches the list to type 3, whatever the type attribute said; each
        // column's value is the element's text content.
        for (Element e : new ElementIterator(element, "column")) {
        	// Any column turns the list into a table
        	list.setListType(3);

        	FormatString columnHeading = FormatString.construct(attribute(e, "heading"));
        	InfoItem column = new InfoItem(view, columnHeading);
        	column.setValue(new FormatString(e.getTextContent()));
           	list.getColumns().add(column);
		}
        
        return list;
    }

    /**
     * V3 table: the list type is fixed at 3, and the empty text comes from the hyphenated
     * "empty-message", unlike "emptyMessage" in loadListV2.
     */
    public ListItem loadObjectTable(Element element) throws CodeError
    {
        ListItem list;
        FormatString label;
        FormatString emptyText;
        String collection, bind;

        label = FormatString.construct(attribute(element, "label"));
        collection = attribute(element, queryAttribute);
        bind = attribute(element, "bind");
        emptyText = FormatString.construct(attribute(element, "empty-message"));
        list = new ListItem(view, label, collection, bind, 3, emptyText);

        for (Element e : new ElementIterator(element, "action")) {
            list.addAction(loadListAction(e));
        }

        for (Element e : new ElementIterator(element, "column")) {
        	FormatString columnHeading = FormatString.construct(attribute(e, "heading"));
        	InfoItem column = new InfoItem(view, columnHeading);
        	column.setValue(new FormatString(e.getTextContent()));
           	list.getColumns().add(column);
		}

        return list;
    }

    /**
     * An "object-list" tag gives list type 2 and an "object-dropdown" tag gives type 1; column
     * children are not read here.
     */
    public ListItem loadObjectList(Element element) throws CodeError
    {
        ListItem list;
        FormatString label;
        FormatString emptyText;
        String collection, bind;
        String tag;
        int listType;

        tag = element.getTagName();
        if (tag.equals("object-list")) {
            listType = 2;
        } else if (tag.equals("object-dropdown")) {
            listType = 1;
        } else {
            throw new CodeError("Invalid tag: " + tag);
        }

        label = FormatString.construct(attribute(element, "label"));
        collection = attribute(element, queryAttribute);
        bind = attribute(element, "bind");
        emptyText = FormatString.construct(attribute(element, "empty-message"));
        list = new ListItem(view, label, collection, bind, listType, emptyText);

        for (Element e : new ElementIterator(element, "action")) {
            list.addAction(loadListAction(e));
        }

        return list;
    }

    /**
     * The handler is read from onPressAttribute, so it is "onpress" in the older format and
     * "on-press" in v3.
     */
    public ListItem.Action loadListAction(Element element) throws CodeError
    {
        FormatString label;
        String onPress;

        label = new FormatString(attribute(element, "label"));
        onPress = attribute(element, onPressAttribute);
        return new ListItem.Action(label, onPress);
    }

    /**
     * Requires name and path, and accepts only type "normal" or "dismiss", with a missing type
     * treated as normal. A dismiss link may have neither an ondismiss handler nor arg children;
     * any violation throws, so the link is not added to the view.
     */
    public Link loadLink(Element element) throws CodeError
    {
        String name, path;
        String onDismiss;
        Link link;
        int type;
        String typeString;

        name = attribute(element, "name");
        path = attribute(element, "path");
        if (name == null) {
            throw new CodeError("Link must have a name");
        }
        if (path == null) {
            throw new CodeError("Link must have a path");
        }
        onDismiss = attribute(element, "ondismiss");
        typeString = attribute(element, "type");
        // 0 = normal link, 1 = dismiss link
        if (typeString == null || typeString.equals("normal")) {
            type = 0;
        } else if (typeString.equals("dismiss")) {
            type = 1;
            if (onDismiss != null) {
                throw new CodeError("dismiss links may not have an ondismiss function");
            }
        } else {
            throw new CodeError("Link type must be `normal` or `dismiss`");
        }

        link = new Link(view, name, path);
        link.setOnDismiss(onDismiss);
        link.setType(type);

        // Each arg child adds its bind attribute in document order; a missing bind is added as
        // null.
        for (Element e : new ElementIterator(element, "arg")) {
            String bind = attribute(e, "bind");
            link.addArgumentBinding(bind);
        }
        
        // Checked after the args are collected; for example, a dismiss link with one <arg
        // bind="a"/> throws here.
        if (link.getType() == 1 && link.getArgumentBindings().size() > 0) {
            throw new CodeError("dismiss links may not have arguments");
        }
        
        return link;
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute; the hasAttribute check
     * turns that into null, so callers can tell an absent attribute from an empty one.
     */
    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

}
