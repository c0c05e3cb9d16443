package zalmeno.dsd.client.cache;

import java.util.Collections;
import java.util.List;

/**
 * Represent a cache operation on a domain cache.
 */
public class UpdateOperation {

    private Type type;
    private String key;
    private Object value;


    public enum Type{
        DELETE,
        UPDATE
    }

    /**
     * Outside the package and subclasses, instances come only from delete() or update().
     */
    protected UpdateOperation(Type t, String k, Object v){
        this.type = t;
        this.key = k;
        this.value = v;
    }

    /**
     * A delete carries no value, so getValue() returns null for it.
     */
    public static UpdateOperation delete(String key){
        return new UpdateOperation(Type.DELETE, key, null);
    }

    public String getKey() {
        return key;
    }

    public static UpdateOperation update(String key, Object value){
        return new UpdateOperation(Type.UPDATE, key, value);
    }

    public Object getValue(){
        return value;
    }

    /**
     * @return the operation type.
     */
    public Type type(){
        return type;
    }

    /**
     * @param t operation type to check.
     * @return true if is a type specified.
     */
    public boolean is(Type t){
        // t must not be null, because it is the receiver of equals.
        return t.equals(type);
    }

    /**
     * Provide as a List of operation.
     * @param op update operation
     * @return a single element list containing op
     */
    public List<UpdateOperation> asList(UpdateOperation op){
        // Wraps op, not this instance, in an immutable one-element list.
        return Collections.singletonList(op);
    }
}
