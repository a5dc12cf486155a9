/*
 * Collects client-side form actions for fields: show/hide, enable/disable, clear, select/deselect,
 * set/add/append values, row inserts, reload, opening URLs and a success message. A later reader
 * gets the accumulated state through the getters. addTask records one action and drops any
 * opposing pending action for the same field, so the latest call wins. mergeClientHolder folds
 * another collector into this one with the same precedence. setClientSelectTaskEnabled must be
 * called before any select or deselect task, because those branches unbox the flag, which starts
 * as null.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.message.FieldDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClientTaskConstructor {

	private Set<FieldDetails> hideComponent = new HashSet();
	private Set<FieldDetails> showComponent = new HashSet();
	private Set<FieldDetails> enableComponent = new HashSet();
	private Set<FieldDetails> disableComponent = new HashSet();
	/**
	 * The clear, select-all and deselect-all sets are linked, so they keep the order in which
	 * fields were first added; the four sets above have no defined order.
	 */
	private Set<FieldDetails> clearComponent = new LinkedHashSet();
	private Set<FieldDetails> selectAll = new LinkedHashSet();
	private Set<FieldDetails> deSelectAll = new LinkedHashSet();
	private Map<FieldDetails, ArrayList<Object>> insertrow = new LinkedHashMap();
	private Map<FieldDetails, ArrayList<Object>> select = new LinkedHashMap();
	private Map<FieldDetails, ArrayList<Object>> deselect = new LinkedHashMap();
	/**
	 * Used only when client select mode is off: one single-entry map per call, so repeated selects
	 * on the same field are all kept in call order.
	 */
	private List<Map<FieldDetails, Object>> selectOld = new ArrayList();
	private List<Map<FieldDetails, Object>> deselectOld = new ArrayList();
	private Map<FieldDetails, ArrayList<Object>> addValue = new LinkedHashMap();
	private Map<FieldDetails, ArrayList<Object>> appendValue = new LinkedHashMap();
	private Map<FieldDetails, Object> setValue = new LinkedHashMap();
	private List<Map<String, String>> openUrl = new ArrayList();
	private Boolean reload = false;
	private String reloadFormName;
	private Boolean hasSuccessMessage = false;
	private String successMessage;
	/**
	 * Null until setClientSelectTaskEnabled is called; select and deselect unbox it.
	 */
	private Boolean isClientSelectTaskEnabled = null;

	public ClientTaskConstructor() {
	}

	public void mergeClientHolder(ClientTaskConstructor newConstructor) {
		// Each opposing entry is removed before the new entries are added, so a hide in
		// newConstructor cancels an existing show here, and the reverse.
		this.showComponent.removeAll(newConstructor.getHideComponent());
		this.hideComponent.removeAll(newConstructor.getShowComponent());
		this.hideComponent.addAll(newConstructor.getHideComponent());
		this.showComponent.addAll(newConstructor.getShowComponent());
		this.disableComponent.removeAll(newConstructor.getEnableComponent());
		this.enableComponent.removeAll(newConstructor.getDisableComponent());
		this.enableComponent.addAll(newConstructor.getEnableComponent());
		this.disableComponent.addAll(newConstructor.getDisableComponent());
		this.clearComponent.addAll(newConstructor.getClearComponent());
		this.selectAll.addAll(newConstructor.getSelectAll());
		this.deSelectAll.addAll(newConstructor.getDeSelectAll());
		// putAll replaces an existing field's list with the incoming one rather than concatenating
		// the two.
		this.insertrow.putAll(newConstructor.getInsertRow());
		this.select.putAll(newConstructor.getSelect());
		this.deselect.putAll(newConstructor.getDeSelect());
		this.addValue.putAll(newConstructor.getAddValue());
		this.appendValue.putAll(newConstructor.getAppendValue());
		this.setValue.putAll(newConstructor.getSetValue());
		this.openUrl.addAll(newConstructor.openUrl);
		// Taken unconditionally, so merging a collector without a success message resets
		// hasSuccessMessage to false. The reload state and the selectOld/deselectOld lists are
		// left as they are.
		this.hasSuccessMessage = newConstructor.hasSuccessMessage;
		this.successMessage = newConstructor.successMessage;
	}

	public void addTask(FieldDetails field, String task, Object value) {
		if (value instanceof Collection) {

			((Collection) value).removeIf(Objects::isNull);
		}
		// A task string with no matching case is ignored.
		switch (task) {
		// Pending value tasks for the field are dropped so that no stale values follow the clear.
		// A later setvariable does not remove the field from clearComponent, so both can be
		// present.
		case "clear":
			setValue.remove(field);
			select.remove(field);
			deselect.remove(field);
			selectAll.remove(field);
			deSelectAll.remove(field);
			addValue.remove(field);
			appendValue.remove(field);
			insertrow.remove(field);
			clearComponent.add(field);
			break;
		case "hide":
			showComponent.remove(field);
			hideComponent.add(field);
			break;
		case "show":
			hideComponent.remove(field);
			showComponent.add(field);
			break;
		case "enable":
			disableComponent.remove(field);
			enableComponent.add(field);
			break;
		case "disable":
			enableComponent.remove(field);
			disableComponent.add(field);
			break;
		case "selectall":
			// Unlike deselectall, selectall also cancels a pending clear.
			clearComponent.remove(field);
			select.remove(field);
			deselect.remove(field);
			deSelectAll.remove(field);
			setValue.remove(field);
			selectAll.add(field);
			break;
		case "deselectall":
			select.remove(field);
			selectAll.remove(field);
			deselect.remove(field);
			setValue.remove(field);
			deSelectAll.add(field);
			break;
		case "setvariable":
			select.remove(field);
			deselect.remove(field);
			deSelectAll.remove(field);
			selectAll.remove(field);
			setValue.put(field, value);
			break;
		case "select":
			if (isClientSelectTaskEnabled) {
				// A select first cancels a pending deselect of the same values instead of
				// recording a select. Example: deselect [a,b], then select [a], leaves deselect as
				// [b] and creates no select entry. The key stays present even if its list becomes
				// empty.
				if (deselect.containsKey(field)) {
					removeValue(deselect.get(field), value);
				} else if (!select.containsKey(field)) {
					select.put(field, new ArrayList());
					addValue(select.get(field), value);
				} else {
					addValue(select.get(field), value);
				}
			} else {
				// A List is stored as the same object. Any other value, including a non-List
				// collection, becomes a one-element ArrayList.
				List selectList = value instanceof List ? (List) value : (List) Stream.of(value).collect(Collectors.toCollection(ArrayList::new));
				Map<FieldDetails, Object> fieldValueMap = new HashMap<FieldDetails, Object>() {
					{
						put(field, selectList);
					}
				};
				selectOld.add(fieldValueMap);
			}
			break;
		case "deselect":
			if (isClientSelectTaskEnabled) {
				if (select.containsKey(field)) {
					removeValue(select.get(field), value);
				} else if (!deselect.containsKey(field)) {
					deselect.put(field, new ArrayList());
					addValue(deselect.get(field), value);
				} else {
					addValue(deselect.get(field), value);
				}
			} else {
				List<Object> deselectList = value instanceof List ? (List) value : (List) Stream.of(value).collect(Collectors.toCollection(ArrayList::new));
				Map<FieldDetails, Object> fieldValueMap = new HashMap<FieldDetails, Object>() {
					{
						put(field, deselectList);
					}
				};
				deselectOld.add(fieldValueMap);
			}
			break;
		// For a field with pending appends, that list is moved over to become the add list, so
		// earlier appended values stay ahead. Example: append x, append y, add z gives addValue
		// [x,y,z] and no appendValue entry.
		case "add":

			if (!addValue.containsKey(field)) {
				ArrayList<Object> appendedList = null;
				if (appendValue.containsKey(field)) {
					appendedList = appendValue.get(field);
					appendValue.remove(field);
				}
				addValue.put(field, (appendedList == null ? new ArrayList() : appendedList));

			}
			addValue(addValue.get(field), value);
			break;
		case "append":
			// Once a field has an add list, appends go through add so all of that field's values
			// stay in one list.
			if (addValue.containsKey(field)) {
				addTask(field, "add", value);
			} else {
				if (!appendValue.containsKey(field)) {
					appendValue.put(field, new ArrayList());
				}
				addValue(appendValue.get(field), value);
			}
			break;
		case "reload":
			// Only the form name of the last reload task is kept; value is not used.
			reloadFormName = field.getFormName();
			reload = true;
			break;
		case "openUrl":
			// The value must be a HashMap, or the cast throws ClassCastException.
			openUrl.add((HashMap) value);
			break;
		case "SuccessMessage":
			successMessage = (String) value;
			hasSuccessMessage = true;
			break;
		case "insertrow":
			// Rows accumulate per field across calls, in call order.
			if (!insertrow.containsKey(field)) {
				insertrow.put(field, new ArrayList());
			}
			addValue(insertrow.get(field), value);
			break;
		}

	}

	public List<Map<String, String>> getOpenUrl() {
		return openUrl;
	}

	/**
	 * A collection is added element by element and a null scalar is skipped, so the stored lists
	 * never contain null.
	 */
	private static void addValue(Collection collection, Object obj) {
		if (obj instanceof Collection) {
			collection.addAll((Collection) obj);
		} else {
			if (obj == null) {
				return;
			}
			collection.add(obj);
		}
	}

	/**
	 * For a collection, every occurrence of each element is removed. For a scalar, only its first
	 * occurrence is removed.
	 */
	private static void removeValue(Collection collection, Object obj) {
		if (obj instanceof Collection) {
			collection.removeAll((Collection) obj);
		} else {
			if (obj == null) {

				return;
			}
			collection.remove(obj);
		}
	}

	/**
	 * These getters return the live collections, so changes made by a caller alter this
	 * collector's state.
	 */
	public Set<FieldDetails> getHideComponent() {
		return hideComponent;
	}

	public Set<FieldDetails> getShowComponent() {
		return showComponent;
	}

	public Set<FieldDetails> getEnableComponent() {
		return enableComponent;
	}

	public Set<FieldDetails> getDisableComponent() {
		return disableComponent;
	}

	public Set<FieldDetails> getClearComponent() {
		return clearComponent;
	}

	public Set<FieldDetails> getSelectAll() {
		return selectAll;
	}

	public Set<FieldDetails> getDeSelectAll() {
		return deSelectAll;
	}

	public Map<FieldDetails, ArrayList<Object>> getSelect() {
		return select;
	}

	public List<Map<FieldDetails, Object>> getSelectOld() {
		return selectOld;
	}

	public List<Map<FieldDetails, Object>> getDeSelectOld() {
		return deselectOld;
	}

	public Map<FieldDetails, ArrayList<Object>> getDeSelect() {
		return deselect;
	}

	public Map<FieldDetails, ArrayList<Object>> getAddValue() {
		return addValue;
	}

	public Map<FieldDetails, ArrayList<Object>> getAppendValue() {
		return appendValue;
	}

	public Map<FieldDetails, ArrayList<Object>> getInsertRow() {
		return insertrow;
	}

	public Map<FieldDetails, Object> getSetValue() {
		return setValue;
	}

	/**
	 * False until a reload task is recorded.
	 */
	public Boolean hasReload() {
		return reload;
	}

	public Boolean hasSuccessMessage() {
		return hasSuccessMessage;
	}

	public String getReloadFormName() {
		return reloadFormName;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	/**
	 * Returns null until setClientSelectTaskEnabled has been called.
	 */
	public Boolean isClientSelectTaskEnabled() {
		return isClientSelectTaskEnabled;
	}

	public void setClientSelectTaskEnabled(boolean isClientSelectTaskEnabled) {
		this.isClientSelectTaskEnabled = isClientSelectTaskEnabled;
	}
}
