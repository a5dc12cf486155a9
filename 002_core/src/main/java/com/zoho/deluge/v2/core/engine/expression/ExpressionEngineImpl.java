/*
 * Evaluates expressions at runtime and infers their result types before running them. Literal text
 * is parsed into DelugeObject values. Operators are dispatched to whichever operand implements the
 * matching OperationUtil interface, and all variable state goes to one ValueStore. The constructor
 * first resolves each optional collaborator, using defaults when one is null, and only then builds
 * the store from the resolved module manager and client interface. Runtime evaluation and type
 * inference use the same operand-first dispatch, so a new operator needs a case in both switches.
 * Quoted date and time literals are parsed with the client interface's formats and time zone, so
 * the same text can give different values for different clients.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.engine.expression.function.ClientInterfaceImpl;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.exception.ConstantException;
import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.mail.MailEngine;
import com.zoho.deluge.v2.core.mail.MailEngineImpl;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeDuration;
import com.zoho.deluge.v2.core.object.DelugeFile;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.DelugeTime;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;
import com.zoho.dre.sdk.authorization.DREAuthorizationDetails;
import com.zoho.dre.sdk.authorization.cache.DREAuthorizationCache;
import com.zoho.dre.sdk.authorization.config.DREAuthorizationConfig;
import com.zoho.dre.sdk.delugev2.connection.ConnectionInterface;
import com.zoho.dre.sdk.delugev2.connection.ConnectionInterfaceImpl;

import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ExpressionEngineImpl implements ExpressionEngine {
	
	/**
	 * Single backing store for variable values, declared return types, module metadata and
	 * selected fields. Most accessor methods at the end of the class simply forward to it.
	 */
	private final ValueStore store ;
	private final FunctionEngineManager functionEngineManager ;
	private final ConnectionInterface connectionInterface;
	private final ClientInterface clientInterface ;
	
	/**
	 * Default mail engine, used until setMailInterface replaces it.
	 */
	private MailEngine mailEngine = new MailEngineImpl();
	/**
	 * The constructor always overwrites this initializer, with either the supplied module manager
	 * or a fresh ModuleManagerImpl.
	 */
	private ModuleManager appManager = new ModuleManagerImpl<>();
	
	public ExpressionEngineImpl(FunctionEngineManager functionEngine, @Nullable ModuleManager moduleManager,
			@Nullable ConnectionInterface connectionInterface, @Nullable ClientInterface clientInterface) {
		
		this.functionEngineManager = functionEngine ;
		this.appManager = moduleManager != null ? moduleManager : new ModuleManagerImpl<>();
		// The fallback client interface uses day-month-year date/time patterns and a fixed zone.
		// Quoted literals parsed later in getSingleQouteConstantValue depend on these formats.
		this.clientInterface = clientInterface != null ? clientInterface : new ClientInterfaceImpl(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"), DateTimeFormatter.ofPattern("dd-MM-yyyy"), DateTimeFormatter.ofPattern("HH:mm:ss"), "Europe/Paris");
		// Must run after clientInterface and appManager are assigned, because the store is built
		// from the resolved objects, not the possibly-null arguments.
		this.store = new CompleteValueStore(appManager, this.clientInterface);
		if (connectionInterface != null) {
			
			this.connectionInterface = connectionInterface;
			
		} else {
			
			// Without a supplied connection, one is built from the client interface's identity, so
			// the client interface must already be resolved at this point.
			DREAuthorizationConfig dreAuthorizationConfig = new DREAuthorizationConfig();
			dreAuthorizationConfig.setDreDomain(this.clientInterface.getDreDomain());
			// Caching of authorization data is turned off for connections created here.
			dreAuthorizationConfig.setCacheType(DREAuthorizationCache.CacheType.NO_CACHE);
			
			// The numeric id is passed as text via String.valueOf. The last two constructor
			// arguments are left null.
			DREAuthorizationDetails dreAuthorizationDetails = new DREAuthorizationDetails(this.clientInterface.getSharedBy(), this.clientInterface.getServiceName(), String.valueOf(this.clientInterface.getZuid()), null, null);
			
			this.connectionInterface = new ConnectionInterfaceImpl(dreAuthorizationDetails, dreAuthorizationConfig);
			
		}

	}
	
	@Override
	public DelugeObject getConstantValue(String constantString) {
		// Empty text falls straight through to the INVALID_DATA_FOUND exception at the end.
		if(!constantString.isEmpty()) {
			// The first character picks the literal kind: a double quote means text, a single
			// quote means a date, time or duration, and a digit or a leading minus means a number.
			if(constantString.charAt(0)=='"') {
				return DelugeText.getValueFromConstantText(constantString);
			}
			else if(constantString.charAt(0)=='\'') {

				return getSingleQouteConstantValue(constantString);
			}
			else if(constantString.charAt(0)>='0' && constantString.charAt(0)<='9' || constantString.charAt(0)=='-' && constantString.charAt(1)>='0' && constantString.charAt(1)<='9') {
				return DelugeNumber.getValueFromConstantText(constantString);
			}
			else if("true".equalsIgnoreCase(constantString) || "false".equalsIgnoreCase(constantString)) {
				return DelugeBoolean.getValueFromConstantText(constantString);
			}
			else if("null".equalsIgnoreCase(constantString)){
				return DelugeObject.NULL;
			}
		}
		throw new ConstantException(ConstantException.Type.INVALID_DATA_FOUND);
	}
	
	@Override
	public Class<? extends DelugeObject> getConstantValueReturnType(String constantString) {
		// The value is parsed fully just to learn its type. The NULL singleton maps to the base
		// DelugeObject class rather than NULL's own runtime class.
		DelugeObject c = getConstantValue(constantString);
		return c == DelugeObject.NULL ? DelugeObject.class : c.getClass();
	}

	@Override
	public Class<? extends DelugeObject> getReturnTypeForName(String returnTypeName) {
		// Matching is case-insensitive, so "Number" and "NUMBER" both give DelugeNumber. Any other
		// name, such as "date", returns null.
		switch(returnTypeName.toLowerCase()) {
			case "number":
				return DelugeNumber.class;
			case "text":
				return DelugeText.class;
			case "file":
				return DelugeFile.class;
			case "boolean":
				return DelugeBoolean.class;
			default:
				return null;
		}
	}
	
	private DelugeObject getSingleQouteConstantValue(String constantString) {
		// Quotes are removed before parsing. Each attempt below uses the client interface's format
		// and time zone for that kind.
		constantString = DelugeObjectUtil.unQouteString(constantString);
		// Candidate formats are tried in a fixed order: date-time, then time, then date. A later
		// attempt runs only while the earlier ones returned null.
		DelugeObject returnObject = DelugeObjectUtil.getDateObject(DelugeDateTime.class, constantString, clientInterface.getDateTimeFormat(), clientInterface.getTimeZone());
		if(returnObject == null) {
			returnObject = DelugeObjectUtil.getDateObject(DelugeTime.class, constantString, clientInterface.getTimeFormat(), clientInterface.getTimeZone());
		}
		if(returnObject == null) {
			returnObject = DelugeObjectUtil.getDateObject(DelugeDate.class, constantString, clientInterface.getDateFormat(), clientInterface.getTimeZone());
		}
		// The duration check runs after the date attempts and wins over them. Text that is a
		// duration literal returns a DelugeDuration even if a date format also matched.
		if(DelugeDuration.isDurationLiteral(constantString)) {
			return DelugeDuration.getValueFromConstantText(constantString);
		}
		if(returnObject != null) {
			return returnObject;
		}
		// Reached only when no format and no duration literal matched.
		throw new ConstantException(ConstantException.Type.DATE_TIME_FORMAT_ISSUE);
	}


	@Override
	public DelugeObject performUnaryOperation(String operation, DelugeObject value) {
		
		// NULL is rejected before the operator is examined. An unknown operator applied to NULL
		// therefore reports the null-value error, not the admin exception.
		if(value == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, new Object[] {operation} );
		}
		
		// Unary support depends on the operand's capability interface. For example, "-" on a value
		// that does not implement NegativeOperation raises CANNOT_PERFORM_OPERATION.
		switch (operation) {
			case "!":
				if (value instanceof OperationUtil.NotOperation) {
					return ((OperationUtil.NotOperation) value).not();
				}
				throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
	
			case "-":
				if (value instanceof OperationUtil.NegativeOperation) {
					return ((OperationUtil.NegativeOperation) value).negative();
				}
				throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );

			default:
				// An unknown unary operator raises an administrative error rather than a
				// user-facing ExpressionException.
				throw new DelugeAdminException("Unsupported unary operation " + operation);
		}

	}

	@Override
	public DelugeObject performBinaryOperation(String operation, DelugeObject lhsValue, DelugeObject rhsValue) {
		
		// Each operator maps to a helper that asks the operand objects to compute the result. "=",
		// "==" and "is" all share equality semantics.
		switch (operation) {
		
			case "+":
				return performAddOperation(lhsValue, rhsValue, operation);

			case "-":
				return performSubtractOperation(lhsValue, rhsValue, operation);

			case "*":
				return performMultiplyOperation(lhsValue, rhsValue, operation);

			case "/":
				return performDivideOperation(lhsValue, rhsValue, operation);

			case "%":
				return performModuloOperation(lhsValue, rhsValue, operation);

			case "<=":
				return performLesserThanEqualsOperation(lhsValue, rhsValue, operation);

			case "<":
				return performLesserThanOperation(lhsValue, rhsValue, operation);

			case ">=":
				return performGreaterThanEqualsOperation(lhsValue, rhsValue, operation);

			case ">":
				return performGreaterThanOperation(lhsValue, rhsValue, operation);

			case "=":
			case "==":
			case "is":
				return performEqualsOperation(lhsValue, rhsValue, operation);

			case "!=":
				return performNotEqualsOperation(lhsValue, rhsValue, operation);

			case "in":
				return performInOperation(lhsValue, rhsValue, operation);

			case "not in":
				return performNotInOperation(lhsValue, rhsValue, operation);

			default:
				// Operators not listed here, including "&&" and "||", raise UNSUPPORTED_OPERATION
				// at this point.
				throw new ExpressionException(ExpressionException.Type.UNSUPPORTED_OPERATION, new Object[] {operation} );
		}
		
	}

	private DelugeObject performAddOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		// The left operand is asked first. Only if it cannot add does the right operand get a
		// chance through rhsAdd, which receives the left value. This lets a type support addition
		// when it appears on the right side only.
		if (lhsValue instanceof OperationUtil.AddOperation) {
			return ((OperationUtil.AddOperation) lhsValue).add(rhsValue);
		} else if (rhsValue instanceof OperationUtil.RHSAddOperation) {
			return ((OperationUtil.RHSAddOperation) rhsValue).rhsAdd(lhsValue);
		} else {
			throwOperationException(lhsValue, rhsValue, operation);
		}
		// throwOperationException always throws, so this return is never reached. It only
		// satisfies the compiler, and the same holds for the matching returns below.
		return null;
	}

	/**
	 * Subtraction, multiplication, division, modulo and comparisons are driven only by the left
	 * operand. There is no right-side fallback as there is for "+".
	 */
	private DelugeObject performSubtractOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		if (lhsValue instanceof OperationUtil.SubtractOperation) {
			return ((OperationUtil.SubtractOperation) lhsValue).subtract(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performMultiplyOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		// Multiplication and division share one capability interface, so a type that supports one
		// supports the other.
		if (lhsValue instanceof OperationUtil.MultiplyDivideOperations) {
			return ((OperationUtil.MultiplyDivideOperations) lhsValue).multiply(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performDivideOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		if (lhsValue instanceof OperationUtil.MultiplyDivideOperations) {
			return ((OperationUtil.MultiplyDivideOperations) lhsValue).divide(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performModuloOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		if (lhsValue instanceof OperationUtil.ModuloOperation) {
			return ((OperationUtil.ModuloOperation) lhsValue).modulo(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performLesserThanEqualsOperation(DelugeObject lhsValue, DelugeObject rhsValue,
			String operation) {
		if (lhsValue instanceof OperationUtil.ComparisonOperation) {
			return ((OperationUtil.ComparisonOperation) lhsValue).lesserThanEquals(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performLesserThanOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		if (lhsValue instanceof OperationUtil.ComparisonOperation) {
			return ((OperationUtil.ComparisonOperation) lhsValue).lesserThan(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performGreaterThanEqualsOperation(DelugeObject lhsValue, DelugeObject rhsValue,
			String operation) {
		if (lhsValue instanceof OperationUtil.ComparisonOperation) {
			return ((OperationUtil.ComparisonOperation) lhsValue).greaterThanEquals(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performGreaterThanOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		if (lhsValue instanceof OperationUtil.ComparisonOperation) {
			return ((OperationUtil.ComparisonOperation) lhsValue).greaterThan(rhsValue);
		}
		throwOperationException(lhsValue, rhsValue, operation);
		return null;
	}

	private DelugeObject performEqualsOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		// A NULL left operand is handled here rather than being rejected. NULL equals only NULL,
		// so NULL == NULL is TRUE and NULL == 5 is FALSE.
		if(lhsValue == DelugeObject.NULL) {
			return rhsValue == DelugeObject.NULL ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		// A non-NULL left operand decides equality itself, including when the right operand is
		// NULL.
		if (lhsValue instanceof OperationUtil.EqualsOperation) {
			return ((OperationUtil.EqualsOperation) lhsValue).isEquals(rhsValue);
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
	}

	private DelugeObject performNotEqualsOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		// Mirrors performEqualsOperation with the results swapped: NULL != NULL is FALSE and NULL
		// != anything else is TRUE.
		if(lhsValue == DelugeObject.NULL) {
			return rhsValue == DelugeObject.NULL ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
		}
		if (lhsValue instanceof OperationUtil.EqualsOperation) {
			return ((OperationUtil.EqualsOperation) lhsValue).isNotEquals(rhsValue);
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
	}

	private DelugeObject performInOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		// Unlike equality, membership tests reject a NULL left operand outright.
		if(lhsValue == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, new Object[] {"left operand"} );
		}
		// The left operand's in() is tried before the right operand's rhsIn(), so a left type's
		// own membership rule takes precedence over the container's.
		if (lhsValue instanceof OperationUtil.InOperation) {
			return ((OperationUtil.InOperation) lhsValue).in(rhsValue);
		}
		if (rhsValue instanceof OperationUtil.RHSInOperation) {
			return ((OperationUtil.RHSInOperation) rhsValue).rhsIn(lhsValue);
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
	}

	private DelugeObject performNotInOperation(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		if(lhsValue == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, new Object[] {"left operand"} );
		}
		// Same order as performInOperation, using the negated methods notIn and rhsNotIn.
		if (lhsValue instanceof OperationUtil.InOperation) {
			return ((OperationUtil.InOperation) lhsValue).notIn(rhsValue);
		}
		if (rhsValue instanceof OperationUtil.RHSInOperation) {
			return ((OperationUtil.RHSInOperation) rhsValue).rhsNotIn(lhsValue);
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
	}

	private void throwOperationException(DelugeObject lhsValue, DelugeObject rhsValue, String operation) {
		// Null operands get a more specific message naming the side. When both are NULL, the left
		// side is reported.
		if(lhsValue == DelugeObject.NULL || rhsValue == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, lhsValue == DelugeObject.NULL ? new Object[] {"left operand"} : new Object[] {"right operand"} );
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
	}

	@Override
	public Set<Class<? extends DelugeObject>> getUnaryOperationReturnType(String operation, Set<Class<? extends DelugeObject>> valueClasses) {

		// The result is the union of every output type that loadOutputClasses finds for the given
		// operand types.
		Set<Class<? extends DelugeObject>> outputClasses = new HashSet<>();

		switch (operation) {
		
			case "!":
				OperationUtil.loadOutputClasses(OperationUtil.NotOperation.class, "not", valueClasses, null, outputClasses);
				break;
			case "-":
				OperationUtil.loadOutputClasses(OperationUtil.NegativeOperation.class, "negative", valueClasses, null, outputClasses);
				break;
			default:
				throw new DelugeAdminException("Unsupported unary operation " + operation);
		}
		// An empty result means no candidate operand type supports the operator, so the expression
		// is rejected during type inference before any evaluation.
		if(outputClasses.isEmpty()) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
		}
		return outputClasses;
	}
	
	@Override
	public Set<Class<? extends DelugeObject>> getBinaryOperationReturnType(String operation, Set<Class<? extends DelugeObject>> lhsClasses, Set<Class<? extends DelugeObject>> rhsClasses) {

		Set<Class<? extends DelugeObject>> outputClasses = new HashSet<>();
		
		switch (operation) {
		
			case "+":
				// For "+", the left-operand methods are collected first. The right-side method is
				// then collected with the two sets swapped, because the right operand is the
				// receiver and the left is its argument. This matches the runtime fallback in
				// performAddOperation.
				OperationUtil.loadOutputClasses(OperationUtil.AddOperation.class, "add", lhsClasses, rhsClasses, outputClasses);
				OperationUtil.loadOutputClasses(OperationUtil.RHSAddOperation.class, "rhsAdd", rhsClasses, lhsClasses, outputClasses);
				break;
			case "-":
				OperationUtil.loadOutputClasses(OperationUtil.SubtractOperation.class, "subtract", lhsClasses, rhsClasses, outputClasses);
				break;
			case "*":
				OperationUtil.loadOutputClasses(OperationUtil.MultiplyDivideOperations.class, "multiply", lhsClasses, rhsClasses, outputClasses);
				break;
			case "/":
				OperationUtil.loadOutputClasses(OperationUtil.MultiplyDivideOperations.class, "divide", lhsClasses, rhsClasses, outputClasses);
				break;
			case "%":
				OperationUtil.loadOutputClasses(OperationUtil.ModuloOperation.class, "modulo", lhsClasses, rhsClasses, outputClasses);
				break;
			case "<=":
				OperationUtil.loadOutputClasses(OperationUtil.ComparisonOperation.class, "lesserThanEquals", lhsClasses, rhsClasses, outputClasses);
				break;
			case "<":
				OperationUtil.loadOutputClasses(OperationUtil.ComparisonOperation.class, "lesserThan", lhsClasses, rhsClasses, outputClasses);
				break;
			case ">=":
				OperationUtil.loadOutputClasses(OperationUtil.ComparisonOperation.class, "greaterThanEquals", lhsClasses, rhsClasses, outputClasses);
				break;
			case ">":
				OperationUtil.loadOutputClasses(OperationUtil.ComparisonOperation.class, "greaterThan", lhsClasses, rhsClasses, outputClasses);
				break;
			// Equality always yields DelugeBoolean, whatever the operand types, so these cases
			// never produce an empty result.
			case "=":
			case "==":
			case "is":
				outputClasses.add(DelugeBoolean.class);
				break;
			case "!=":
				outputClasses.add(DelugeBoolean.class);
				break;
			case "in":
				OperationUtil.loadOutputClasses(OperationUtil.InOperation.class, "in", lhsClasses, rhsClasses, outputClasses);
				// As with "+", the right-side membership method is looked up with the sets swapped
				// so the right operand is treated as the receiver.
				OperationUtil.loadOutputClasses(OperationUtil.RHSInOperation.class, "rhsIn", rhsClasses, lhsClasses, outputClasses);
				break;
			case "not in":
				OperationUtil.loadOutputClasses(OperationUtil.InOperation.class, "notIn", lhsClasses, rhsClasses, outputClasses);
				OperationUtil.loadOutputClasses(OperationUtil.RHSInOperation.class, "rhsNotIn", rhsClasses, lhsClasses, outputClasses);
				break;
			// Logical operators are typed through AndOrOperation's "and" and "or" methods on the
			// left operand.
			case "&&":
				OperationUtil.loadOutputClasses(OperationUtil.AndOrOperation.class, "and", lhsClasses, rhsClasses, outputClasses);
				break;
			case "||":
				OperationUtil.loadOutputClasses(OperationUtil.AndOrOperation.class, "or", lhsClasses, rhsClasses, outputClasses);
				break;
			default:
				throw new ExpressionException(ExpressionException.Type.UNSUPPORTED_OPERATION, new Object[] {operation} );
		}
		
		if(outputClasses.isEmpty()) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] {operation} );
		}
		return outputClasses;
	}
	
	@Override
	public boolean returnTrueOrFalse(DelugeObject obj) {
		// Only the two shared boolean instances are recognised, by identity. Any other object
		// raises EXPECTING_BOOLEAN_VALUE with its simple class name, for example "DelugeText".
		if(obj == DelugeBoolean.TRUE) {
			return true;
		}else if(obj == DelugeBoolean.FALSE) {
			return false;
		}
		throw new ExpressionException(ExpressionException.Type.EXPECTING_BOOLEAN_VALUE, new Object[] {obj.getClass().getSimpleName()});
	}

	@Override
	public FunctionEngineManager getFunctionEngineManager() {
		return this.functionEngineManager;
	}

	@Override
	public void setVariableReturnType(String[] variablePath, Set<Class<? extends DelugeObject>> returnTypes) {
		// Records the inferred types for a variable path so later getVariableReturnType calls can
		// type-check expressions that use it.
		store.setVariableReturnType(variablePath, returnTypes);
	}

	@Override
	public Set<Class<? extends DelugeObject>> getVariableReturnType(String[] variablePath) {
		return store.getVariableReturnType(variablePath);
	}
	
	@Override
	public void setVariableValue(String[] variablePath, @Nullable DelugeObject value) {
		// Writes a runtime value, which may be null, to the store under the given path.
		store.setValue(variablePath, value);
	}
	
	@Override
	public DelugeObject getVariableValue(String[] variablePath) {
		return store.getValue(variablePath);
	}

	@Override
	public boolean hasFunctionPackageName(String packageName) {
		// Lets callers check whether a name is a known function package before treating a dotted
		// name as a call into it.
		return functionEngineManager.hasPackageName(packageName);
	}

	@Override
	public ConnectionInterface getConnectionInterface() {
		return connectionInterface;
	}

	@Override
	public ClientInterface getClientInterface() {
		return clientInterface;
	}

	@Override
	public MailEngine getMailInterface() {
		return mailEngine;
	}

	@Override
	public void setMailInterface(MailEngine mailEngine) {
		// Replaces the default MailImpl engine for all later getMailInterface calls.
		this.mailEngine = mailEngine;
	}	

	@Override
	public void setVariableModuleStore(String variablePath, CustomModuleMeta moduleName) {
		// Associates a variable name with custom module metadata, which getVariableModuleStore
		// reads back.
		store.setVariableModuleStore(variablePath, moduleName);
	}

	@Override
	public CustomModuleMeta getVariableModuleStore(String variablePath) {
		return store.getVariableModuleStore(variablePath);
	}
	
	@Override
	public List<String[]> getSelectedFields(String[] variablePath) {
		return store.getSelectedFields(variablePath);
	}

	@Override
	public void setAssociatedTableVariable(String varName, String tableVarName) {
		store.setAssociatedTableVariable(varName, tableVarName);
	}

	@Override
	public ModuleManager<CustomModuleMeta> getModuleManager() {
		// Recreates a default manager if the field is null, so callers always receive a manager
		// object.
		if(this.appManager == null) {
			this.appManager = new ModuleManagerImpl<>();
		}
		return this.appManager;
	}

	@Override
	public Map<String, DelugeObject> getVariableStore() {
		// Exposes the store's map of variable names to values as the store returns it.
		return store.getVariableStoreMap();
	}

	@Override
	public void removeVariable(String variableName) {
		store.removeVariable(variableName);
	}

}
