/*
 * Exposes collection operations to the expression engine as static, stateless FunctionHolder
 * lambdas, each paired with a FunctionHolderAnnotation that declares its callable name, argument
 * count, argument types, return class and mutability. Almost every holder casts arguments[0] to
 * DelugeCollection and hands the remaining arguments to a c-prefixed method on it, so the
 * collection type does the real work and this class only adapts the call shape. The exceptions are
 * the two Collection holders and toListString. Some names (Collection, duplicate, subList, order,
 * orderByKey) are declared by several holders that differ only in argumentCount and argument
 * types. No holder reads the ee parameter, and no field holds mutable state, so the holders can be
 * shared freely.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Arrays;

/**
 * Utility class providing built-in collection functions.
 */
public class CollectionFunctions {

	/**
	 * The constructor is private and throws, so the class cannot be instantiated, even through
	 * reflection; callers reach only its static FunctionHolder constants.
	 */
	private CollectionFunctions() {
		// Throwing here, rather than leaving the body empty, turns any reflective setAccessible
		// instantiation into an immediate IllegalStateException.
		throw new IllegalStateException("Utility Class");
	}
	
	// Creation
	/**
	 * Function to create an empty collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "Collection" }, isMutable = false, argumentCount = 0, isAppliedFunction = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.Collection", exampleI18n = "com.zoho.deluge.example.collection.Collection")
	public static final FunctionHolder COLLECTION = (ee, arguments) -> {
		// A fresh DelugeCollection is built on every call, so two scripts that each call
		// Collection() never share, or mutate, the same instance.
		return new DelugeCollection();
	};

	/**
	 * Function to return the collection passed as input
	 */
	@FunctionHolderAnnotation(name = "", names = {"Collection"}, argumentCount = 1, isMutable = false, argument1 = DelugeCollection.class, isAppliedFunction = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.Collection.1", exampleI18n = "com.zoho.deluge.example.collection.Collection.1")
	public static final FunctionHolder COLLECTION_WITH_ARGUMENTS = (ee, arguments) -> {
		// This returns the argument object itself, not a copy, so later changes made through the
		// result are visible through the original reference too.
		return arguments[0];
	};
	
	// Modification
	/**
	 * Function to clear all elements from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "clear" }, argumentCount = 1, isMutable = true, argument1 = DelugeCollection.class, isAppliedFunction = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.clear", exampleI18n = "com.zoho.deluge.example.collection.clear")
	public static final FunctionHolder CLEAR = (ee, arguments) -> {
			((DelugeCollection)arguments[0]).cClear();
			// The clear happens in place on arguments[0]; the annotation declares an empty
			// returnClass, and null is returned to match that.
			return null;
	};

	// Key-Value Operations
	/**
	 * Function to check if a collection contains a specific key
	 */
	@FunctionHolderAnnotation(name = "", names = { "containsKey" }, argumentCount = 2, isMutable = false, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.collection.containsKey", exampleI18n = "com.zoho.deluge.example.collection.containsKey")
	public static final FunctionHolder CONTAINS_KEY = (ee, arguments) -> {
		// The Java boolean from cContainskey is mapped to the shared DelugeBoolean.TRUE or
		// DelugeBoolean.FALSE constants instead of allocating a new boolean object on each call.
		return (((DelugeCollection)arguments[0]).cContainskey(arguments[1]) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE);
	};
	
	/**
	 * Function to check if a collection contains a specific value
	 */
	@FunctionHolderAnnotation(name = "", names = { "containsValue" }, argumentCount = 2, isMutable = false, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.collection.containsValue", exampleI18n = "com.zoho.deluge.example.collection.containsValue")
	public static final FunctionHolder CONTAINS_VALUE = (ee, arguments) -> {
		// Same mapping as containsKey: the delegate's Java boolean selects one of the two shared
		// DelugeBoolean constants.
		return (((DelugeCollection)arguments[0]).cContainsvalue(arguments[1]) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE);
	};

	/**
	 * Function to delete an element from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "delete" }, argumentCount = 2, isMutable = true, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.delete", exampleI18n = "com.zoho.deluge.example.collection.delete", errorsI18n = "com.zoho.deluge.errors.collection.delete")
	public static final FunctionHolder DELETE_ELEMENT = (ee, arguments) -> {
		// Unlike clear, deleteAll, deleteKey and deleteKeys, which discard the delegate's outcome
		// and return null, this holder passes back whatever cDelete returns.
		return (((DelugeCollection)arguments[0]).cDelete(arguments[1]));
	};

	/**
	 * Function to delete multiple elements from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "deleteAll" }, argumentCount = 2, isMutable = true, argument1 = DelugeCollection.class, argument2 = DelugeCollection.class, isAppliedFunction = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.deleteAll", exampleI18n = "com.zoho.deluge.example.collection.deleteAll")
	public static final FunctionHolder DELETE_ALL_ELEMENTS = (ee, arguments) -> {
			((DelugeCollection)arguments[0]).cDeleteall(arguments[1]);
			// arguments[1] is declared a DelugeCollection in the annotation but is passed without
			// a cast, so cDeleteall receives it as a plain object reference; INTERSECT, by
			// contrast, casts its second argument.
			return null;
	};

	/**
	 * Function to delete a key-value pair from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "deleteKey" }, argumentCount = 2, isMutable = true, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.deleteKey", exampleI18n = "com.zoho.deluge.example.collection.deleteKey", errorsI18n = "com.zoho.deluge.errors.collection.deleteKey")
	public static final FunctionHolder DELETE_KEY = (ee, arguments) -> {
			((DelugeCollection)arguments[0]).cDeleteKey(arguments[1]);
			// The key is passed through unchanged and uncast; how a missing key is treated is left
			// to cDeleteKey, and this holder returns null either way.
			return null;
	};

	/**
	 * Function to delete multiple keys from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "deleteKeys" }, argumentCount = 2, isMutable = true, argument1 = DelugeCollection.class, argument2 = DelugeCollection.class, isAppliedFunction = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.deleteKeys", exampleI18n = "com.zoho.deluge.example.collection.deleteKeys", errorsI18n = "com.zoho.deluge.errors.collection.deleteKeys")
	public static final FunctionHolder DELETE_KEYS = (ee, arguments) -> {
			((DelugeCollection)arguments[0]).cDeletekeys(arguments[1]);
			// Like deleteAll, the second argument is declared a collection of keys but reaches
			// cDeletekeys uncast; the first collection is modified in place.
			return null;
	};
	
	/**
	 * Function to get distinct elements from a collection 
	 */
	@FunctionHolderAnnotation(name = "", names = { "distinct" }, argumentCount = 1, isMutable = false, argument1 = DelugeCollection.class, isAppliedFunction = true, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.distinct", exampleI18n = "com.zoho.deluge.example.collection.distinct")
	public static final FunctionHolder DISTINCT = (ee, arguments) -> {
		// The result is what cDistinct returns; the annotation marks this holder non-mutating, and
		// it returns a DelugeCollection rather than null.
		return ((DelugeCollection)arguments[0]).cDistinct();
	};

	/**
	 * Function to create a duplicate of a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "duplicate" }, argumentCount = 1, isMutable = false, argument1 = DelugeCollection.class, isAppliedFunction = true, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.duplicate", exampleI18n = "com.zoho.deluge.example.collection.duplicate")
	public static final FunctionHolder DUPLICATE = (ee, arguments) -> {
		// This is the single-argument duplicate overload; the two- and three-argument forms below
		// share the name and differ only in argumentCount and in the index arguments they forward.
		return (((DelugeCollection)arguments[0]).cDuplicate());
	};

	/**
	 * Function to create a duplicate of a collection starting at the given index
	 */
	@FunctionHolderAnnotation(name = "", names = { "duplicate" }, argumentCount = 2, isMutable = false, argument1 = DelugeCollection.class, argument2 = DelugeNumber.class, isAppliedFunction = true, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.duplicate.1", exampleI18n = "com.zoho.deluge.example.collection.duplicate.1", errorsI18n = "com.zoho.deluge.errors.collection.duplicate.1")
	public static final FunctionHolder DUPLICATE_WITH_FROM_INDEX = (ee, arguments) -> {
		// The from-index arrives as arguments[1] and is forwarded uncast to the one-argument
		// cDuplicate overload; the annotation types it as DelugeNumber, and any range checking
		// happens inside cDuplicate.
		return (((DelugeCollection)arguments[0]).cDuplicate(arguments[1]));
	};

	/**
	 * Function to create a duplicate of a collection between the given indices
	 */
	@FunctionHolderAnnotation(name = "", names = { "duplicate" }, argumentCount = 3, isMutable = false, argument1 = DelugeCollection.class, argument2 = DelugeNumber.class, argument3 = DelugeNumber.class, isAppliedFunction = true, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.duplicate.2", exampleI18n = "com.zoho.deluge.example.collection.duplicate.2", errorsI18n = "com.zoho.deluge.errors.collection.duplicate.2")
	public static final FunctionHolder DUPLICATE_WITH_FROM_AND_TO_INDEX = (ee, arguments) -> {
		// Both indices are forwarded in order, from then to, to the two-argument cDuplicate;
		// swapping arguments[1] and arguments[2] here would swap the bounds.
		return (((DelugeCollection)arguments[0]).cDuplicate(arguments[1], arguments[2]));
	};

	/**
	 * Function to get an element from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "get" }, argumentCount = 2, isMutable = false, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, returnClass = DelugeObject.class, descriptionI18n = "com.zoho.deluge.description.collection.get", exampleI18n = "com.zoho.deluge.example.collection.get", errorsI18n = "com.zoho.deluge.errors.collection.get")
	public static final FunctionHolder GET = (ee, arguments) -> {
		// get accepts any DelugeObject as its second argument, so whether it is used as an index
		// or a key is decided by cGet, not here.
		return (((DelugeCollection)arguments[0]).cGet(arguments[1]));
	};

	/**
	 * Function to get a key from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "getKey" }, argumentCount = 2, isMutable = false, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, returnClass = DelugeObject.class, descriptionI18n = "com.zoho.deluge.description.collection.getKey", exampleI18n = "com.zoho.deluge.example.collection.getKey")
	public static final FunctionHolder GET_KEY = (ee, arguments) -> {
		// The lookup argument is forwarded unchanged; the annotation declares the result as a
		// generic DelugeObject because it comes back from cGetkey as is.
		return (((DelugeCollection)arguments[0]).cGetkey(arguments[1]));		
	};
	
	/**
	 * Function to get the last key from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "getLastKey" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeObject.class, descriptionI18n = "com.zoho.deluge.description.collection.getLastKey", exampleI18n = "com.zoho.deluge.example.collection.getLastKey")
	public static final FunctionHolder GET_LAST_KEY = (ee, arguments) -> {
		// Despite having no index argument of its own, getLastKey is declared with two arguments,
		// and the second is passed straight to cGetlastkey.
		return (((DelugeCollection)arguments[0]).cGetlastkey(arguments[1]));
	};

	// Adding Operations
	
	/**
	 * Function to add an element to a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "add" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, isAppliedFunction = true, isMutable = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.add", exampleI18n = "com.zoho.deluge.example.collection.add")
	public static final FunctionHolder ADD_ELEMENT = (ee, arguments) -> {
			((DelugeCollection)arguments[0]).cInsert(arguments[1]);
			// Insertion mutates arguments[0] in place through cInsert, and the holder returns null
			// to match the empty returnClass.
			return null;
	};

	/**
	 * Function to add multiple elements to a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "addAll" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeCollection.class, isAppliedFunction = true, isMutable = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.addAll", exampleI18n = "com.zoho.deluge.example.collection.addAll")
	public static final FunctionHolder ADD_ALL_ELEMENTS = (ee, arguments) -> {
			((DelugeCollection)arguments[0]).cInsertall(arguments[1]);
			// The whole second argument is handed to cInsertall uncast; the first collection grows
			// in place and nothing is returned.
			return null;
	};

	/**
	 * Function to get the common elements between two collections
	 */
	@FunctionHolderAnnotation(name = "", names = { "intersect" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.intersect", exampleI18n = "com.zoho.deluge.example.collection.intersect", errorsI18n = "com.zoho.deluge.errors.collection.intersect")
	public static final FunctionHolder INTERSECT = (ee, arguments) -> {
		// Both operands are cast to DelugeCollection before the call, so a second argument of
		// another type fails here with a ClassCastException rather than inside cIntersect.
		return (((DelugeCollection)arguments[0]).cIntersect(((DelugeCollection)arguments[1])));
	};

	// Query Operations
	
	/**
	 * Function to check if a collection is empty
	 */
	@FunctionHolderAnnotation(name = "", names = { "isEmpty" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.collection.isEmpty", exampleI18n = "com.zoho.deluge.example.collection.isEmpty")
	public static final FunctionHolder IS_EMPTY = (ee, arguments) -> {
		// Emptiness comes from cIsEmpty and is mapped to one of the two shared DelugeBoolean
		// constants, as in containsKey.
		return (((DelugeCollection)arguments[0]).cIsEmpty() ? DelugeBoolean.TRUE : DelugeBoolean.FALSE);
	};

	/**
	 * Function to get all keys in a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "keys" }, argumentCount = 1, argument1  = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.keys", exampleI18n = "com.zoho.deluge.example.collection.keys")
	public static final FunctionHolder KEYS = (ee, arguments) -> {
		// The keys are returned as a DelugeCollection produced by cKeys; this holder adds nothing
		// to the result.
		return ((DelugeCollection)arguments[0]).cKeys();
	};

	/**
	 * Function to get the size of a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "size" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.collection.size", exampleI18n = "com.zoho.deluge.example.collection.size")
	public static final FunctionHolder SIZE = (ee, arguments) -> {
		// The size is stored in a long before wrapping, so an int returned by cSize is widened; a
		// collection of three elements gives 3L here.
		long size = ((DelugeCollection)arguments[0]).cSize();
		// getValueFromJavaObject converts the Java long into the engine's number type, so the
		// script receives a DelugeNumber, as returnClass declares, rather than a raw Java value.
		return DelugeNumber.getValueFromJavaObject(size);
	};

	/**
	 * Function to update a key-value pair in a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "update" }, argumentCount = 3, argument1 = DelugeCollection.class, argument2 = DelugeObject.class, argument3 = DelugeObject.class, isAppliedFunction = true, isMutable = true, returnClass = {}, descriptionI18n = "com.zoho.deluge.description.collection.update", exampleI18n = "com.zoho.deluge.example.collection.update", errorsI18n = "com.zoho.deluge.errors.collection.update")
	public static final FunctionHolder UPDATE = (ee, arguments) -> {
		// Key and new value are forwarded in that order to cUpdate; the annotation marks this
		// holder mutable, and the delegate's result is returned as is instead of null.
		return (((DelugeCollection)arguments[0]).cUpdate(arguments[1], arguments[2]));
	};

	/**
	 * Function to get all values in a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "values" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.values", exampleI18n = "com.zoho.deluge.example.collection.values")
	public static final FunctionHolder VALUES = (ee, arguments) -> {
		// The values come back as a DelugeCollection from cValues, which pairs with the keys
		// holder above.
		return (((DelugeCollection)arguments[0]).cValues());
	};
	
	// Sublist Operations

	/**
	 * Function to get sublist of elements specified by from index
	 */
	@FunctionHolderAnnotation(name = "", names = {"subList"}, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.subList.1", exampleI18n = "com.zoho.deluge.example.collection.subList.1", errorsI18n = "com.zoho.deluge.errors.collection.subList.1")
	public static final FunctionHolder SUBLIST_WITH_FROM_INDEX = (ee, arguments) -> {
		// The two subList overloads share a name; this one forwards only the from-index, typed
		// DelugeNumber in the annotation but passed uncast to cSubList.
		return (((DelugeCollection)arguments[0]).cSubList(arguments[1]));
	};

	/**
	 * Function to get sublist of elements specified by from index and to index
	 */
	@FunctionHolderAnnotation(name = "", names = {"subList"}, argumentCount = 3, argument1 = DelugeCollection.class, argument2 = DelugeNumber.class, argument3 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.subList.2", exampleI18n = "com.zoho.deluge.example.collection.subList.2", errorsI18n = "com.zoho.deluge.errors.collection.subList.2")
	public static final FunctionHolder SUBLIST_WITH_FROM_AND_TO_INDEX = (ee, arguments) -> {
		// From and to indices are forwarded in that order to the two-argument cSubList; their
		// bounds are checked there, not here.
		return (((DelugeCollection)arguments[0]).cSubList(arguments[1], arguments[2]));
	};

	// Numeric Operations
	/**
	 * Function to get the largest element from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "largest" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.collection.largest", exampleI18n = "com.zoho.deluge.example.collection.largest", errorsI18n = "com.zoho.deluge.errors.collection.largest")
	public static final FunctionHolder LARGEST = (ee, arguments) -> {
		// The annotation declares a DelugeNumber result, but the value is whatever cLargest
		// returns, with no conversion or type check here.
		return (((DelugeCollection)arguments[0]).cLargest());
	};

	/**
	 * Function to get the smallest element from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "smallest" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.collection.smallest", exampleI18n = "com.zoho.deluge.example.collection.smallest", errorsI18n = "com.zoho.deluge.errors.collection.smallest")
	public static final FunctionHolder SMALLEST = (ee, arguments) -> {
		// Mirrors largest: cSmallest produces the value, and it is returned without any check on
		// its type.
		return (((DelugeCollection)arguments[0]).cSmallest());
	};

	/**
	 * Function to get the Nth largest element from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "nthLargest" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.collection.nthLargest", exampleI18n = "com.zoho.deluge.example.collection.nthLargest", errorsI18n = "com.zoho.deluge.errors.collection.nthLargest")
	public static final FunctionHolder NTH_LARGEST = (ee, arguments) -> {
		// N is passed as arguments[1] without a cast, so both its numeric type and its range are
		// handled inside cNthLargest.
		return (((DelugeCollection)arguments[0]).cNthLargest(arguments[1]));
	};

	/**
	 * Function to get the Nth smallest element from a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "nthSmallest" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.collection.nthSmallest", exampleI18n = "com.zoho.deluge.example.collection.nthSmallest", errorsI18n = "com.zoho.deluge.errors.collection.nthSmallest")
	public static final FunctionHolder NTH_SMALLEST = (ee, arguments) -> {
		// As with nthLargest, the rank argument reaches cNthSmallest unchanged.
		return (((DelugeCollection)arguments[0]).cNthSmallest(arguments[1]));
	};

	/**
	 * Function to get the average of all elements in a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "average" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.collection.average", exampleI18n = "com.zoho.deluge.example.collection.average", errorsI18n = "com.zoho.deluge.errors.collection.average")
	public static final FunctionHolder AVERAGE = (ee, arguments) -> {
		// The average is computed entirely by cAverage; this holder adds no empty-collection or
		// type handling of its own.
		return (((DelugeCollection)arguments[0]).cAverage());
	};

	/**
	 * Function to get the median of all elements in a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "median" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.collection.median", exampleI18n = "com.zoho.deluge.example.collection.median", errorsI18n = "com.zoho.deluge.errors.collection.median")
	public static final FunctionHolder MEDIAN = (ee, arguments) -> {
		// The median likewise comes straight from cMedian, with no extra checks here.
		return (((DelugeCollection)arguments[0]).cMedian());
	};

	// Ordering Operations

	/**
	 * Function to order elements in a collection
	 */
	@FunctionHolderAnnotation(name = "", names = { "order" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.order", exampleI18n = "com.zoho.deluge.example.collection.order")
	public static final FunctionHolder SORT = (ee, arguments) -> {
		// This single-argument order overload calls cSort with no direction, leaving the default
		// direction to cSort itself.
		return (((DelugeCollection)arguments[0]).cSort());
	};

	/**
	 * Function to order elements in a collection in specified order
	 */
	@FunctionHolderAnnotation(name = "", names = { "order" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeBoolean.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.order.1", exampleI18n = "com.zoho.deluge.example.collection.order.1", errorsI18n = "com.zoho.deluge.errors.collection.order.1")
	public static final FunctionHolder SORT_WITH_IS_ASCENDING = (ee, arguments) -> {
		// The instanceof check is explicit even though the annotation already types argument2 as
		// DelugeBoolean, so a value of any other type reaching this holder is rejected before the
		// cast.
		if (arguments[1] instanceof DelugeBoolean) {
			// The cast to DelugeBoolean is safe here because the instanceof check above has just
			// passed, so cSort receives a typed direction flag.
			return (((DelugeCollection) arguments[0]).cSort((DelugeBoolean)arguments[1]));
		}
		// Any non-boolean direction, for example a number, ends here with a DelugeException
		// carrying the message "Unsupported Datatypes" rather than a ClassCastException.
		throw new DelugeException("Unsupported Datatypes");
	};

	/**
	 * Function to order key-value pairs in a collection by key
	 */
	@FunctionHolderAnnotation(name = "", names = { "orderByKey" }, argumentCount = 1, argument1 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.orderByKey", exampleI18n = "com.zoho.deluge.example.collection.orderByKey")
	public static final FunctionHolder SORT_KEY = (ee, arguments) -> {
		// orderByKey with one argument calls cSortByKey with no direction, so the default ordering
		// is chosen by that method.
		return (((DelugeCollection)arguments[0]).cSortByKey());
	};

	/**
	 * Function to order key-value pairs in a collection by key in the specified
	 * order
	 */
	@FunctionHolderAnnotation(name = "", names = { "orderByKey" }, argumentCount = 2, argument1 = DelugeCollection.class, argument2 = DelugeBoolean.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.orderByKey.1", exampleI18n = "com.zoho.deluge.example.collection.orderByKey.1", errorsI18n = "com.zoho.deluge.errors.collection.orderByKey.1")
	public static final FunctionHolder SORT_KEY_WITH_IS_ASCENDING = (ee, arguments) -> {
		// Unlike order, this two-argument form has no instanceof guard: the direction is forwarded
		// uncast, so a wrong type is dealt with inside cSortByKey.
		return (((DelugeCollection)arguments[0]).cSortByKey(arguments[1]));
	};

	/**
	 * Function to create a list from a comma separated string
	 */
	@FunctionHolderAnnotation(name = "", names = {"toListString"}, argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.collection.toListString", exampleI18n = "com.zoho.deluge.example.collection.toListString")
	public static final FunctionHolder TO_LIST_STRING = (ee, arguments) -> {
		// The text comes from getTextValue on the argument, which the annotation types as
		// DelugeText; this is the only holder here whose first argument is not a collection.
		String text = arguments[0].getTextValue();
		// String.split treats the comma as a regular expression, keeps spaces, and drops trailing
		// empty pieces, so "a, b,,c," yields "a", " b", "" and "c". Arrays.asList wraps these in a
		// fixed-size list, and the (Object) cast selects the DelugeCollection constructor that
		// takes an Object.
		return new DelugeCollection((Object) Arrays.asList(text.split(",")));
	};

}
