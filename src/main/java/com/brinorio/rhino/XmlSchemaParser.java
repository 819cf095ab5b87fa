/*
 * Builds a Schema from schema XML, choosing between two tag vocabularies by application.isV3() at
 * construction. loadSchema makes three passes over the object elements: the first creates object
 * types with their fields, the second adds relationship and belongs-to links that need those
 * types, and the third attaches has-many names to relationships the second pass created. An
 * exception from one object element is stored on the schema through error() and parsing goes on
 * with the next element, so callers inspect schema.getErrors() instead of catching exceptions.
 * ParseTracer is pointed at each object element for source positions and cleared after a stream
 * load.
 */
package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.brinorio.schema.SingleChoiceBooleanType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;
import com.brinorio.xml.ParseTracer;
import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlSchemaParser {

	private Application application;

	private boolean v3;
	private final String rootTag;
	private final String inverseOfTag;
	private final String belongsToTag;
	private final String hasManyTag;
	private final String fieldTag;

	/**
	 * Set by loadSchema(Element) or the two-argument constructor; every type lookup and error()
	 * read it, so it must be non-null before any load method runs.
	 */
	private Schema schema;

	public static Schema loadSchema(Application application, InputStream inputStream) throws IOException {
		XmlSchemaParser loader = new XmlSchemaParser(application);
		return loader.loadSchema(inputStream);
	}

	/**
	 * CodeError instances are stored as they are; any other exception, such as a
	 * NumberFormatException from an integer bound, is wrapped.
	 */
	private void error(Exception e) {
		if (e instanceof CodeError)
			schema.getErrors().add((CodeError) e);
		else
			schema.getErrors().add(new CodeError(e));
	}

	public XmlSchemaParser(Application application) {
		this.application = application;
		this.v3 = application.isV3();
		// Tag names differ only in spelling between formats, e.g. belongs-to against belongs_to;
		// the object, relationship, display and option tags are shared.
		if (v3) {
			this.rootTag = "data-model";
			this.inverseOfTag = "inverse-of";
			this.belongsToTag = "belongs-to";
			this.hasManyTag = "has-many";
			this.fieldTag = "field";
		} else {
			this.rootTag = "schema";
			this.inverseOfTag = "inverse_of";
			this.belongsToTag = "belongs_to";
			this.hasManyTag = "has_many";
			this.fieldTag = "attribute";
		}
	}

	public XmlSchemaParser(Application application, Schema schema) {
		this(application);
		this.schema = schema;
	}

	public Schema loadSchema(InputStream inputStream) throws IOException {
		try {
			Document document = XmlHelper.parse(inputStream, "schema.xml");
			List<CodeError> errors = XmlHelper.getErrors(document);
			Schema schema = loadSchema(document.getDocumentElement());
			// XML-level errors are inserted at index 0 so they come before the errors found while
			// building the schema.
			schema.getErrors().addAll(0, errors);
			return schema;
		} finally {
			// Runs even when parsing throws, so tracer state is not carried into the next load.
			ParseTracer.clear();
		}
	}

	public Schema loadSchema(Element root) {
		this.schema = new Schema();

		// A wrong root tag yields an empty schema holding a single error rather than an exception.
		if (!root.getTagName().equals(rootTag)) {
			error(new CodeError("<" + rootTag + "> root tag expected"));
			return schema;
		}

		// First pass, create the object types
		for (Element objectElem : new ElementIterator(root, "object")) {
			// Field types are resolved while the type is created, so a field naming another object
			// type resolves only if that object appears earlier in the document.
			ParseTracer.setSourcePosition(objectElem);
			try {
				ObjectType objectType = loadObjectType(objectElem);
				// If loading throws, this type is not added to the schema.
				schema.addObjectType(objectType);
			} catch (Exception e) {
				error(e);
			}
		}

		// Second pass, add relationship and belongs-to relationships
		for (Element objectElem : new ElementIterator(root, "object")) {
			ParseTracer.setSourcePosition(objectElem);
			// One try covers the whole object, so a failure stops the remaining links of that
			// object but not those of later objects.
			try {
				String name = attribute(objectElem, "name");
				ObjectType objectType = schema.getObjectType(name);
				for (Element rel : new ElementIterator(objectElem, "relationship")) {
					Relationship relationship = loadRelationship(objectType, rel);
					objectType.addRelationship(relationship);
					// A relationship element is registered on both ends, while a belongs-to below
					// is registered only on its owning type.
					relationship.getForeignType().addForeignRelationship(relationship);
				}

				for (Element bt : new ElementIterator(objectElem, belongsToTag)) {
					Relationship relationship = loadBelongsTo(objectType, bt);
					objectType.addRelationship(relationship);
				}
			} catch (Exception e) {
				error(e);
			}
		}

		// Third pass, add has-many relationships, once all inverse
		// relationships are known
		for (Element objectElem : new ElementIterator(root, "object")) {
			ParseTracer.setSourcePosition(objectElem);
			try {
				String name = attribute(objectElem, "name");
				ObjectType objectType = schema.getObjectType(name);
				// This pass must follow the second because has-many elements only name an existing
				// relationship on the other type.
				for (Element hm : new ElementIterator(objectElem, hasManyTag)) {
					Relationship r = loadHasMany(objectType, hm);
					r.getForeignType().addForeignRelationship(r);
				}
			} catch (Exception e) {
				error(e);
			}
		}
		return schema;
	}

	public ObjectType loadObjectType(Element element) throws CodeError {
		String name = attribute(element, "name");
		String label = attribute(element, "label");

		ObjectType ot = new ObjectType(name, label);
		for (Element attr : new ElementIterator(element)) {
			if (attr.getTagName().equals(fieldTag)) {
				Variable attribute = loadVariable(attr);
				ot.addAttribute(attribute);
			} else if (attr.getTagName().equals("display")) {
				ot.setDisplayFormat(attribute(attr, "format"));
			}
		}
		return ot;
	}

	public Relationship loadRelationship(ObjectType objectType, Element element) throws CodeError {
		String relName = attribute(element, "name");
		String foreignTypeName = attribute(element, "foreign");
		// The name defaults to the foreign type name, and the foreign name defaults to the owner's
		// name plus '_set', e.g. owner order gives order_set.
		if (relName == null)
			relName = foreignTypeName;
		ObjectType otherType = schema.getObjectType(foreignTypeName);
		if (otherType == null)
			throw new UndefinedError(foreignTypeName);
		String foreignName = attribute(element, "foreign_name");
		if (foreignName == null)
			foreignName = objectType.getName() + "_set";
		return new Relationship(objectType, otherType, relName, foreignName);
	}

	public Relationship loadBelongsTo(ObjectType objectType, Element element) throws CodeError {
		String relName = attribute(element, "name");
		String foreignTypeName = attribute(element, "type");
		if (relName == null)
			relName = foreignTypeName;
		ObjectType otherType = schema.getObjectType(foreignTypeName);
		if (otherType == null)
			throw new UndefinedError(foreignTypeName);
		return new Relationship(objectType, otherType, relName, null);
	}

	/**
	 * Here foreignType is the object declaring the has-many and objectType the type it names; e.g.
	 * customer with has-many name='orders' type='order' looks among order's relationships for one
	 * pointing to customer and sets its foreign name to orders.
	 */
	public Relationship loadHasMany(ObjectType foreignType, Element element) throws CodeError {
		String foreignName = attribute(element, "name");
		String objectTypeName = attribute(element, "type");
		ObjectType objectType = schema.getObjectType(objectTypeName);
		if (objectType == null)
			throw new UndefinedError(objectTypeName);

		Relationship rel = null;
		String inverseOf = attribute(element, inverseOfTag);
		if (inverseOf == null) {
			// Without an explicit inverse, the first relationship whose foreign type matches, in
			// the map's iteration order, is taken; with two links to the same type the inverse
			// attribute chooses between them.
			for (Relationship aRel : objectType.getRelationships().values()) {
				if (aRel.getForeignType().equals(foreignType)) {
					rel = aRel;
					break;
				}
			}
			if (rel == null)
				throw new CodeError("No inverse for " + foreignType.getName() + "." + foreignName);
		} else {
			rel = objectType.getRelationship(inverseOf);
			if (rel == null)
				throw new UndefinedError(objectTypeName + "." + inverseOf);
		}
		// The shared Relationship is changed in place, so its registration from the second pass
		// sees the new foreign name too.
		rel.setForeignName(foreignName);
		return rel;
	}

	public Variable loadVariable(Element element) throws CodeError {
		Type type = loadType(element);
		String name = attribute(element, "name");
		String attrLabel = attribute(element, "label");
		return new Variable(name, type, attrLabel);

	}

	private static Integer getInteger(String integerString) {
		// Null stays null; '12' becomes 12, and non-numeric text throws NumberFormatException.
		return integerString == null ? null : Integer.valueOf(integerString);
	}

	public Type loadType(Element element) throws CodeError {
		Type type;
		String typeName = attribute(element, "type");
		if (typeName == null)
			throw new CodeError("type is not defined");
		if (v3) {
			String subType = null;
			// Only the first colon splits, so 'query:order' gives type query with subtype order
			// and 'a:b:c' gives subtype 'b:c'; without a colon the subtype stays null.
			int colon = typeName.indexOf(':');
			if (colon >= 0) {
				subType = typeName.substring(colon + 1);
				typeName = typeName.substring(0, colon);
			}
			if (typeName.equals("query")) {
				// The query's object type must already be in the schema, which during the first
				// pass means declared earlier in the document.
				ObjectType objectType = schema.getObjectType(subType);
				if (objectType == null)
					throw new UndefinedError(subType);
				type = QueryType.from(objectType);
			} else if (typeName.equals("single-choice-integer")) {
				SingleChoiceIntegerType singleChoiceIntegerType = new SingleChoiceIntegerType();
				type = singleChoiceIntegerType;
				for (Element option : new ElementIterator(element, "option")) {
					String optionText = option.getTextContent();
					String valueText = attribute(option, "value");
					// Integer options take an explicit numeric value when given; a non-numeric
					// value becomes a CodeError carrying the parse failure, and a missing one uses
					// the one-argument addOption.
					if (valueText != null) {
						try {
							int value = Integer.parseInt(valueText);
							singleChoiceIntegerType.addOption(value, optionText);
						} catch (NumberFormatException e) {
							throw new CodeError("Invalid option value: " + valueText, e);
						}
					} else
						singleChoiceIntegerType.addOption(optionText);
				}
			} else if (typeName.equals("single-choice")) {
				SingleChoiceStringType singleChoiceStringType = new SingleChoiceStringType();
				type = singleChoiceStringType;
				for (Element option : new ElementIterator(element, "option")) {
					String optionText = option.getTextContent();
					String valueText = attribute(option, "value");
					if (valueText != null)
						singleChoiceStringType.addOption(valueText, optionText);
					else
						throw new CodeError("Option value is required");
				}
			} else if (typeName.equals("boolean")) {
				SingleChoiceBooleanType singleChoiceBooleanType = new SingleChoiceBooleanType();
				type = singleChoiceBooleanType;
				for (Element option : new ElementIterator(element, "option")) {
					String optionText = option.getTextContent();
					String valueText = attribute(option, "value");
					// Values must be exactly 'true' or 'false'; any other or missing value fails
					// the whole field.
					if (valueText != null && valueText.equals("true"))
						singleChoiceBooleanType.addOption(true, optionText);
					else if (valueText != null && valueText.equals("false"))
						singleChoiceBooleanType.addOption(false, optionText);
					else
						throw new CodeError("Option value is required");
				}
				// Reached with an empty list only when no option elements exist, since any invalid
				// option already threw.
				if (singleChoiceBooleanType.getOptions().size() == 0) {
					// Provide default options for a checkbox
					singleChoiceBooleanType.addOption(false, "No");
					singleChoiceBooleanType.addOption(true, "Yes");
				}
			} else if (typeName.equals("multiple-choice-integer")) {
				MultipleChoiceIntegerType multipleChoiceIntegerType = new MultipleChoiceIntegerType();
				type = multipleChoiceIntegerType;
				for (Element option : new ElementIterator(element, "option")) {
					String optionText = option.getTextContent();
					String valueText = attribute(option, "value");
					if (valueText != null) {
						try {
							int value = Integer.parseInt(valueText);
							multipleChoiceIntegerType.addOption(value, optionText);
						} catch (NumberFormatException e) {
							throw new CodeError("Invalid option value: " + valueText, e);
						}
					} else
						multipleChoiceIntegerType.addOption(optionText);
				}
			} else if (typeName.equals("multiple-choice")) {
				MultipleChoiceStringType multipleChoiceStringType = new MultipleChoiceStringType();
				type = multipleChoiceStringType;
				for (Element option : new ElementIterator(element, "option")) {
					String optionText = option.getTextContent();
					String valueText = attribute(option, "value");
					if (valueText != null)
						multipleChoiceStringType.addOption(valueText, optionText);
					else
						throw new CodeError("Option value is required");
				}
			} else if (typeName.equals("attachment")) {
				String mediaType = attribute(element, "media");
				type = new AttachmentType(mediaType);
			} else if (typeName.equals("integer")) {
				Integer minValue = getInteger(attribute(element, "minValue"));
				Integer maxValue = getInteger(attribute(element, "maxValue"));
				type = IntegerType.get(minValue, maxValue);

			} else if (typeName.equals("text")) {
				// A text field with no colon passes a null subtype.
				type = StringType.withSubtype(subType);
			} else
				type = loadType(typeName);
		} else {
			// The older format adds enum options only through the one-argument addOption; option
			// value attributes are not read.
			if (typeName.equals("enum")) {
				SingleChoiceIntegerType singleChoiceIntegerType = new SingleChoiceIntegerType();
				for (Element option : new ElementIterator(element, "option")) {
					String optionText = option.getTextContent();
					singleChoiceIntegerType.addOption(optionText);
				}
				type = singleChoiceIntegerType;
			} else if (typeName.equals("enum_set")) {
				MultipleChoiceIntegerType multipleChoiceIntegerType = new MultipleChoiceIntegerType();
				for (Element option : new ElementIterator(element, "option")) {
					String optionText = option.getTextContent();
					multipleChoiceIntegerType.addOption(optionText);
				}
				type = multipleChoiceIntegerType;
			} else if (typeName.equals("attachment")) {
				String mediaType = attribute(element, "media");
				type = new AttachmentType(mediaType);
			} else if (typeName.equals("int")) {
				Integer minValue = getInteger(attribute(element, "minValue"));
				Integer maxValue = getInteger(attribute(element, "maxValue"));
				// int and string return at once, so the array flag below never applies to them.
				return IntegerType.get(minValue, maxValue);
			} else if (typeName.equals("string")) {
				String spec = attribute(element, "spec");
				return StringType.withSpec(spec);
			} else
				type = loadType(typeName);

			String isArray = attribute(element, "array");
			// array='true' turns only object types into query types; on other types it has no
			// effect.
			if (isArray != null && isArray.equals("true") && type instanceof ObjectType)
				type = QueryType.from((ObjectType) type);
		}
		return type;
	}

	public Type loadType(String name) throws CodeError {
		Type type;
		// In the v3 format photo and signature are shorthands for attachments with fixed media
		// types; names that are not primitives fall back to object types already in the schema.
		if (v3) {
			if (name.equals("photo"))
				return new AttachmentType("image/jpeg");
			else if (name.equals("signature"))
				return new AttachmentType("image/svg+xml");
			else
				type = Primitive.getType(name);
		} else
			type = Primitive.getTypeOld(name);
		if (type == null) {
			ObjectType objectType = schema.getObjectType(name);
			if (objectType == null)
				throw new UndefinedError(name);
			type = objectType;
		}
		return type;
	}

	private static String attribute(Element element, String name) {
		// DOM returns an empty string for an absent attribute, so hasAttribute maps absence to
		// null, which callers test before applying defaults; an attribute present but empty stays
		// empty.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

}
