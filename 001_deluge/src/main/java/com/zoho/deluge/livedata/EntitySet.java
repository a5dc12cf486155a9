/*
 * Gathers record entities keyed by pk in insertion order, with an index from record link id to pk.
 * Apart from the fetched rows, it keeps copies made by cloneEntity: one current entity for the
 * main record, tracked by currentEntityPK, and one per subform row. getCurrentEntity reads those
 * copies and getEntity reads the fetched rows. It also hands out negative temporary pks for
 * unsaved rows, and mergeEntities folds another set into this one.
 */
package com.zoho.deluge.livedata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntitySet 
{
	/**
	 * Once created this is a LinkedHashMap, so getPKs, getEntities and getValues follow insertion
	 * order.
	 */
	Map<Long,Entity> entitySet = null; 
	Long currentEntityPK = null;
	Entity currentEntity = null;
	Map<Long,Entity> subFormCurrentEntities = null;
	/**
	 * Entities with no RECORD_LINK_ID column all map from the null key, so only the last such pk
	 * is kept.
	 */
	HashMap<Object,Long> idsVsPks = null;
	/**
	 * Pks handed out for new rows not yet stored: -1, -2, ...
	 */
	List<Long> temporaryPKs = new ArrayList<Long>();

	public static EntitySet getInstance() {
		return new EntitySet();
	}

	public void addEntity(Entity entity)
	{
		addEntity(entity, false);
	}
	public void addEntity(Entity entity,boolean isCurrentEntity)
	{
		entitySet = entitySet == null ? new LinkedHashMap<Long,Entity>() : entitySet;
		idsVsPks = idsVsPks == null ? new HashMap<Object,Long>() : idsVsPks;
		// An entity whose pk is already present replaces the old one and keeps its position in the
		// order.
		entitySet.put(entity.getPK(), entity);
		idsVsPks.put(entity.getRecordLinkID(), entity.getPK());
		if(isCurrentEntity){
			currentEntityPK = entity.getPK();
			currentEntity = cloneEntity(entity);
		}
	}
	
	public void addSubFormEntity(Entity entity){
		subFormCurrentEntities = subFormCurrentEntities == null ? new HashMap<Long,Entity>() : subFormCurrentEntities;
		subFormCurrentEntities.put(entity.getPK(), cloneEntity(entity));
	}
	public Entity getSubFormEntity(Long pk) {
		if(subFormCurrentEntities != null && subFormCurrentEntities.containsKey(pk)) {
			return subFormCurrentEntities.get(pk);
		}
		return null;
	}

	public Map getSubFormEntities() {
		return subFormCurrentEntities;
	}

	/**
	 * The current (being edited) copy of a record: the form's current entity, or a subform row.
	 */
	public Entity getCurrentEntity(Long pk) {
		// Matches the main current pk first. Any other pk, or null, falls through to the subform
		// copies and yields null if there is none.
		return pk != null && pk.equals(currentEntityPK) ? currentEntity : getSubFormEntity(pk);
	}

	public List<Entity> getCurrentEntityList(List<Long> pks) {
		List<Entity> entities = new ArrayList<Entity>();
		for (int i = 0; i < pks.size(); i++) {
			entities.add(getCurrentEntity(pks.get(i)));
		}
		return entities;
	}

	/**
	 * Returns only the subform copies; the main current entity is not in this map.
	 */
	public Map getCurrentEntitySet() {
		return getSubFormEntities();
	}

	public Entity getEntity(Long pk, boolean isCurrentEntity) {
		return isCurrentEntity ? getCurrentEntity(pk) : getEntity(pk);
	}

	/**
	 * The pks of the fetched rows, in fetch order. Declared to throw SQLException: its callers
	 * read it where a fetch may fail.
	 */
	public List<Long> getFetchedPKs() throws SQLException {
		return getPKs();
	}

	public Long getTemporaryPK() {
		// Counts down by the number already handed out: the first call gives -1, the third gives
		// -3.
		Long pk = Long.valueOf(-(temporaryPKs.size() + 1));
		temporaryPKs.add(pk);
		return pk;
	}

	public boolean isTemporaryPK(Long pk) {
		return temporaryPKs.contains(pk);
	}

	public List<Entity>getSubFormEntity(List<Long> pks){
		List<Entity> entities = new ArrayList<Entity>();
		for(int i=0; i<pks.size();i++){
			entities.add(getSubFormEntity(pks.get(i)));
		}
		return entities;
	}
	
	/**
	 * Copies the column map but not the ColumnValueObj objects in it. So setValue on a shared
	 * column, including through addOrUpdateColumn on an existing name, shows in both entities,
	 * while adding or replacing a map entry does not. The source must have at least one column.
	 */
	public Entity cloneEntity(Entity entity){
		Entity newEntity = new Entity(entity.tableName,entity.pkColumn);
		newEntity.columns = new HashMap<String, ColumnValueObj>(entity.columns);
		newEntity.pk = new Long(entity.pk);
		return newEntity;
	}
	public void addEntities(List<Entity> entityList)
	{
		entitySet = entitySet == null ? new LinkedHashMap<Long,Entity>() : entitySet;
		idsVsPks = idsVsPks == null ? new HashMap<Object,Long>() : idsVsPks;
		for(int i=0; i<entityList.size();i++){
			Entity eachEntity = entityList.get(i); 
			entitySet.put(eachEntity.getPK(), eachEntity);
			idsVsPks.put(eachEntity.getRecordLinkID(), eachEntity.getPK());
		}
	}
	public void addCurrentEntity(Entity entity){
		entitySet = entitySet == null ? new LinkedHashMap<Long,Entity>() : entitySet;
		idsVsPks = idsVsPks == null ? new HashMap<Object,Long>() : idsVsPks;
		entitySet.put(entity.getPK(), entity);
		idsVsPks.put(entity.getRecordLinkID(), entity.getPK());
		currentEntityPK = entity.getPK();
		currentEntity = cloneEntity(entity);
	}
	public Entity getCurrentEntity(){
		return currentEntity;
	}
	public HashMap<Object,Long> getIdsVsPks(){
		return idsVsPks;
	}
	public Iterator<Entity> getEntities() {
		// Returns null, not an empty iterator, before anything is added.
		return entitySet == null ? null : entitySet.values().iterator();
	}
	public Entity getEntity( Long pk ) {
		if( entitySet != null && entitySet.containsKey(pk))
		{
			return entitySet.get(pk);
		}
		return null;
	}
	public List<Entity> getEntity(List<Long> pks){
		List<Entity> entities = new ArrayList<Entity>();
		for (int i = 0; i < pks.size(); i++) {
			entities.add(getEntity(pks.get(i)));			
		}
		return entities;
	}
	public List<Entity> getEntity(Long[] pks){
		List<Entity> entities = new ArrayList<Entity>();
		for (int i = 0; i < pks.length; i++) {
			entities.add(getEntity(pks[i]));			
		}
		return entities;
	}
	public Map<Long,Entity> getEntityElements(){
		return entitySet;
	}
	public List<Long> getPKs()
	{
		if( entitySet != null )
			return new ArrayList<Long> (entitySet.keySet());
		return new ArrayList<Long>();
	}
	
	public List getValues( String column )
	{
		List values = new ArrayList();
		// One element per entity in pk order, with null where the column is absent: three rows
		// whose middle one lacks it give [a, null, c].
		if( entitySet != null && !entitySet.keySet().isEmpty() )
		{
		    Iterator keys = entitySet.keySet().iterator() ;
		    while( keys.hasNext()) 
		    {
		    	Object key = keys.next();
		    	Entity entity = entitySet.get( key );
		    	values.add( entity.hasColumn( column ) ? entity.getColumnValueObj( column ).getValue() : null );
		    }
		}
		return values;
	}

	public void mergeEntities( EntitySet entities )
	{
		// With nothing added yet, the other set's maps are taken by reference, so later adds
		// through either set change both. Subform copies and temporary pks are not merged in
		// either branch.
		if( entitySet == null )
		{
			currentEntityPK = entities.getCurrentEntityPK();
			entitySet = entities.getEntityElements();
			currentEntity = entities.currentEntity;
			idsVsPks = entities.idsVsPks;
		}
		else {
			// An existing current entity is kept; the other set's is used only when this one has
			// none.
			if(this.currentEntityPK  == null){
				currentEntityPK = entities.getCurrentEntityPK();
				currentEntity = entities.currentEntity;	
			}
			if( entities.getEntityElements() != null )
				mergeEntity( entities.getEntityElements() );
		}
	}

	private void mergeEntity(Map<Long, Entity> entityElements)
	{
		Iterator<Long> elements= entityElements.keySet().iterator();
		while( elements.hasNext() )
		{
			Long pk = elements.next();
			Entity newEntity = entityElements.get(pk);
			// A pk present in both keeps the existing Entity object with the new columns merged
			// over it, and the link-id index is refreshed from the merged result.
			if( entitySet.containsKey( pk ) )
			{
				Entity oldEnt = entitySet.get(pk);
				oldEnt.mergeEntity(newEntity);
				newEntity = oldEnt;
			}
			entitySet.put(pk, newEntity);
			idsVsPks.put(newEntity.getRecordLinkID(), pk);
		}
	}
	
	public boolean hasEntity(){
		return entitySet != null && !entitySet.isEmpty(); 
	}

	public Long getCurrentEntityPK() {
		return currentEntityPK;
	}
	
	public String returnString(){
		String ret = "";
		// Needs entitySet to exist; each row is written as pk::entity followed by a newline.
		for (Long pk : entitySet.keySet()) {
			ret += pk + "::" + entitySet.get(pk) + "\n";
		}
		return ret;
	}
	
    public void setCurrentEntityPK( Long pk ) {
		this.currentEntityPK = pk;
	}
}
