/*
 * Describes each XSD construct kind by an integer code plus the codes that may appear as its
 * direct children, giving the schema model its nesting rules. The static instances form a fixed
 * table; for example, SCHEMA_TYPE allows import, include, simpleType, complexType, element,
 * attribute and attributeGroup. isAllowedChild compares only the candidate's integer code, so any
 * two instances with the same code are treated alike. Instances stay mutable, and
 * addAllowedChildType can extend even the shared static entries.
 */
package com.obnefen.jaxrpc.metamodel.xsd;

import java.util.ArrayList;
import java.util.List;

public class SchemaElementType {

	protected int typeValue;

	/**
	 * Holds boxed Integer codes and is initialized before the constructor body runs, so the
	 * constructor can append to it; duplicates are kept and lookup is a linear contains.
	 */
	protected List allowedChildTypes = new ArrayList();

	/**
	 * The codes are not contiguous (3, 4, 7 and 11 are unused), so code must not assume a dense
	 * range.
	 */
	public static final int SCHEMA_VALUE = 0;

	public static final int INCLUDE_VALUE = 1;

	public static final int IMPORT_VALUE = 2;

	public static final int SIMPLETYPE_VALUE = 5;

	public static final int COMPLEXTYPE_VALUE = 6;

	public static final int ATTRIBUTEGROUP_VALUE = 8;

	public static final int ELEMENT_VALUE = 9;

	public static final int ATTRIBUTE_VALUE = 10;

	public static final int SIMPLECONTENT_VALUE = 12;

	public static final int COMPLEXCONTENT_VALUE = 13;

	public static final int RESTRICTION_VALUE = 14;

	public static final int EXTENSION_VALUE = 15;

	public static final int SEQUENCE_VALUE = 16;

	public static final int ALL_VALUE = 17;

	public static final int ENUMERATION_VALUE = 18;

	public static final int MIN_EXCLUSIVE_VALUE = 19;

	public static final int MIN_INCLUSIVE_VALUE = 20;

	public static final int MAX_EXCLUSIVE_VALUE = 21;

	public static final int MAX_INCLUSIVE_VALUE = 22;

	public static final int TOTAL_DIGITS_VALUE = 23;

	public static final int FRACTION_DIGITS_VALUE = 24;

	public static final int LENGTH_VALUE = 25;

	public static final int MIN_LENGTH_VALUE = 26;

	public static final int MAX_LENGTH_VALUE = 27;

	public static final int WHITE_SPACE_VALUE = 28;

	public static final int PATTERN_VALUE = 29;

	public static final int LIST_VALUE = 30;

	public static final SchemaElementType SCHEMA_TYPE = new SchemaElementType(
			SCHEMA_VALUE, new int[] { IMPORT_VALUE, INCLUDE_VALUE,
					SIMPLETYPE_VALUE, COMPLEXTYPE_VALUE, ELEMENT_VALUE,
					ATTRIBUTE_VALUE, ATTRIBUTEGROUP_VALUE });

	/**
	 * IMPORT_TYPE and INCLUDE_TYPE use the one-argument constructor, so they allow no children at
	 * all.
	 */
	public static final SchemaElementType IMPORT_TYPE = new SchemaElementType(
			IMPORT_VALUE);

	public static final SchemaElementType INCLUDE_TYPE = new SchemaElementType(
			INCLUDE_VALUE);

	public static final SchemaElementType COMPLEXTYPE_TYPE = new SchemaElementType(
			COMPLEXTYPE_VALUE, new int[] { SIMPLECONTENT_VALUE,
					COMPLEXCONTENT_VALUE, SEQUENCE_VALUE, ALL_VALUE,
					ATTRIBUTE_VALUE, ATTRIBUTEGROUP_VALUE });

	public static final SchemaElementType SIMPLETYPE_TYPE = new SchemaElementType(
			SIMPLETYPE_VALUE, new int[] { RESTRICTION_VALUE, LIST_VALUE });

	/**
	 * An empty array gives the same result as the one-argument constructor: no child is allowed.
	 */
	public static final SchemaElementType LIST_TYPE = new SchemaElementType(
			LIST_VALUE, new int[] {});

	public static final SchemaElementType COMPLEXCONTENT_TYPE = new SchemaElementType(
			COMPLEXCONTENT_VALUE, new int[] { RESTRICTION_VALUE,
					EXTENSION_VALUE });

	public static final SchemaElementType SIMPLECONTENT_TYPE = new SchemaElementType(
			SIMPLECONTENT_VALUE, new int[] { EXTENSION_VALUE });

	/**
	 * For example, RESTRICTION_TYPE.isAllowedChild(ENUMERATION_TYPE) finds 18 in this list and
	 * returns true, while isAllowedChild(ELEMENT_TYPE) looks for 9, which is absent, and returns
	 * false.
	 */
	public static final SchemaElementType RESTRICTION_TYPE = new SchemaElementType(
			RESTRICTION_VALUE, new int[] { ATTRIBUTE_VALUE, ATTRIBUTEGROUP_VALUE,
					SEQUENCE_VALUE, ENUMERATION_VALUE, MIN_EXCLUSIVE_VALUE,
					MIN_INCLUSIVE_VALUE, MAX_EXCLUSIVE_VALUE,
					MAX_INCLUSIVE_VALUE, TOTAL_DIGITS_VALUE, FRACTION_DIGITS_VALUE,
					LENGTH_VALUE, MIN_LENGTH_VALUE, MAX_LENGTH_VALUE, WHITE_SPACE_VALUE,
					PATTERN_VALUE });

	public static final SchemaElementType PATTERN_TYPE = new SchemaElementType(
			PATTERN_VALUE, new int[] {});

	public static final SchemaElementType ATTRIBUTE_TYPE = new SchemaElementType(
			ATTRIBUTE_VALUE, new int[] { SIMPLETYPE_VALUE });

	public static final SchemaElementType ATTRIBUTEGROUP_TYPE = new SchemaElementType(
			ATTRIBUTEGROUP_VALUE, new int[] { ATTRIBUTE_VALUE });

	public static final SchemaElementType SEQUENCE_TYPE = new SchemaElementType(
			SEQUENCE_VALUE, new int[] { ELEMENT_VALUE });

	public static final SchemaElementType ALL_TYPE = new SchemaElementType(
			ALL_VALUE, new int[] { ELEMENT_VALUE });

	public static final SchemaElementType ELEMENT_TYPE = new SchemaElementType(
			ELEMENT_VALUE, new int[] { SIMPLETYPE_VALUE, COMPLEXTYPE_VALUE,
					SEQUENCE_VALUE, ALL_VALUE });

	public static final SchemaElementType ENUMERATION_TYPE = new SchemaElementType(
			ENUMERATION_VALUE, new int[] {});

	public static final SchemaElementType EXTENSION_TYPE = new SchemaElementType(
			EXTENSION_VALUE, new int[] { SEQUENCE_VALUE, ATTRIBUTE_VALUE });

	/**
	 * Leaves the allowed list empty, so isAllowedChild returns false for every candidate.
	 */
	public SchemaElementType(int typeValue) {
		this.typeValue = typeValue;
	}

	/**
	 * The array must be non-null; its codes are appended in order.
	 */
	public SchemaElementType(int typeValue, int[] allowedChildTypes) {
		this.typeValue = typeValue;
		for (int i = 0; i < allowedChildTypes.length; i++) {
			addAllowedChildType(allowedChildTypes[i]);
		}
	}

	/**
	 * @return Returns the typeValue.
	 */
	public int getTypeValue() {
		return typeValue;
	}

	/**
	 * @param schemaType
	 *            The type to check.
	 * @return true if elements of the given type may be children of this type.
	 */
	public boolean isAllowedChild(SchemaElementType schemaType) {

		// Boxing lets List.contains compare by Integer.equals, that is by value. For example,
		// ELEMENT_TYPE.isAllowedChild(SEQUENCE_TYPE) checks 16 against {5, 6, 16, 17} and returns
		// true. schemaType must not be null.
		return allowedChildTypes.contains(new Integer(schemaType.getTypeValue()));
	}

	/**
	 * Calling this on a static instance changes the rule for every user of that shared instance.
	 */
	public void addAllowedChildType(int childType) {
		allowedChildTypes.add(new Integer(childType));
	}
}
