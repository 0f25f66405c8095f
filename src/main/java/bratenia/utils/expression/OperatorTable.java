package bratenia.utils.expression;

import bratenia.utils.StringUtils2;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton registry of operators. Each operator's position in the list is the opcode stored in
 * parsed expressions, so operators are only ever appended and never reordered or removed.
 */
final class OperatorTable {
	
	private static final Integer BUCKET_COUNT = 50;
	
	private final Map<Operator, Integer> operatorIndex	= Maps.newHashMap();
	private final List<Operator>		 operatorList 	= Lists.newLinkedList();
	
	// loosely, the table contains ALL operators, the last few are just custom
	// user operators.
	private final static OperatorTable INSTANCE = new OperatorTable();

	private final Operator[][] buckets = new Operator[BUCKET_COUNT][]; 

	private OperatorTable() {
		Operator[] blank = new Operator[0];
		for (int i = 0; i < buckets.length; i++) buckets[i] = blank;
	}
	
	public final static OperatorTable getInstance() {
		return INSTANCE;
	}
	
	public synchronized void addOperators(Collection<Operator> in_operators) {
		if (in_operators == null) in_operators = Collections.emptyList();
		
		// validate all the ops received before we change our tables
		List<Operator> opList = Lists.newLinkedList();
		
		// The new list is the old list followed by the non-null new operators, which keeps every
		// existing index valid.
		opList.addAll(operatorList);
		for (Operator o : in_operators) {
			if (o != null) opList.add(o);
		}
		
		Set<String> varOps = Sets.newHashSet();        
        // A null element in in_operators throws NullPointerException here, although it was skipped
        // in the loop above.
        for (Operator o : in_operators) {
		    String name = o.getName();
		    if (StringUtils2.isBlank(name)) throw new IllegalArgumentException("empty op name");

		    // Only BRACKETED names are checked for duplicates, and only within this batch. The
		    // same symbol can still exist as, for example, both a unary and a binary operator.
		    if (o.getType() == Operator.OperatorType.BRACKETED) {
		        if (varOps.contains(name)) throw new IllegalArgumentException("op '" + name + "' already exists");
		        varOps.add(name);
		    }
		}
		
		try {
			// write new operators
			List<Operator> beforeOpList = new LinkedList<Operator>(operatorList);
			
			operatorList.clear();
			operatorList.addAll(opList);
			for (int i = 0; i < beforeOpList.size(); i++) {
				assert beforeOpList.get(i).equals(operatorList.get(i));
			}
			
			// keep the old mapping to check that existing operators keep their indexes
			Map<Operator, Integer> beforeOpIndexes = new HashMap<Operator, Integer>(operatorIndex);
			
			operatorIndex.clear();
			// write new mapping
			for (int i = 0; i < operatorList.size(); i++) {
				Operator o = operatorList.get(i);
				assert o != null;
				operatorIndex.put(o, i);
			}
			
			// make sure the previously known operators kept their indexes
			for (Map.Entry<Operator, Integer> e : beforeOpIndexes.entrySet()) {
				assert e.getValue().equals(operatorIndex.get(e.getKey()));
			}
			
			// now build the lookup buckets
			Map<Integer, List<Operator>> bucketInputs = Maps.newHashMap();
			// Buckets are keyed by the first character of the name modulo 50, so different
			// characters can share a bucket. matchOperators therefore still has to compare the
			// full name.
			for (Operator o : operatorList) {
				Integer b = bucketOf(o.getName(), 0);
				if (bucketInputs.containsKey(b) == false) bucketInputs.put(b, new LinkedList<Operator>());
				bucketInputs.get(b).add(o);
			}
		
			OperatorComparator comparator = new OperatorComparator();
			
			for (int i = 0; i < buckets.length; i++) {
				List<Operator> inputBucket = bucketInputs.get(i);
				Operator[] outputBucket = buckets[i];
				
				if (inputBucket == null) {
					assert outputBucket.length == 0;
					continue;
				}
				
				for (Operator o : outputBucket) {
					assert inputBucket.contains(o);
				}
				
				buckets[i] = inputBucket.toArray(new Operator[inputBucket.size()]);
				
				// Within each bucket, longer names sort first, so the longest possible match is
				// listed first when several operators share a prefix.
				Arrays.sort(buckets[i], comparator);
			}
			
		} catch (Throwable t) {
			// this should never happen; if it does, log it and clear all tables
			Log.logFormat("ERROR: Expression Architecture destabilized!");
			operatorIndex.clear();
			operatorList.clear();
			// On failure the buckets become null, not empty, so any later matchOperators call
			// fails instead of silently matching nothing.
			for (int i = 0; i < buckets.length; i++) buckets[i] = null;
		}
	} 
			
	private int bucketOf(String in_op, int in_startAt) {
		return (int)in_op.charAt(in_startAt) % BUCKET_COUNT;
	}

	public synchronized int indexOf(Operator in_operator) {
		if (in_operator == null) throw new IllegalArgumentException();
		
		Integer rv = operatorIndex.get(in_operator);
		
		if (rv == null) throw new IllegalArgumentException("unrecognized operation: " + in_operator);
		return rv.intValue();
	}

	public synchronized Operator get(int in_index) {
		try {
			return operatorList.get(in_index);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized void matchOperators(String in_partial, int in_index, List<Operator> out_ops) {
		out_ops.clear();
		
		// Digits, '.' and brackets return an empty list, so no operator name may begin with one of
		// these characters.
		char c = in_partial.charAt(in_index);
		// numbers, brackets, and decimal points are never considered operators, so don't do much work for them!
		if (Character.isDigit(c) || c == '.' || c == '(' || c == ')') return;
		
		int bucket = bucketOf(in_partial, in_index);
		
		for (int i = 0; i < buckets[bucket].length; i++) {
			Operator o = buckets[bucket][i];
			if (in_partial.startsWith(o.getName(), in_index)) {
				out_ops.add(o);
			}
		}
	}
	
	private static class OperatorComparator implements Comparator {
		
		public int compareOperators(Operator in_arg1, Operator in_arg2) {
			String o1 = in_arg1.getName();
			String o2 = in_arg2.getName();
			
			// do the longest operations first, expecting non-operators (such as a variable name)
			// to not match any operator, thus forcing a retry later with a shorter operator name
			if (o1.length() > o2.length()) return -1;
			// Names of equal length fall back to alphabetical order, which makes the sort order
			// deterministic.
			if (o1.length() < o2.length()) return 1;
			
			return o1.compareTo(o2);
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareOperators((Operator)arg0, (Operator)arg1);
		}
	}
}
