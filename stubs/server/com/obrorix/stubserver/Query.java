/*
 * Part of the stand-in for the programme's back-end (see StubServer), written from this project's
 * callers: how the client encodes filters (smartLib ObrorixApiBuilder and the controllers) decides
 * what is matched here.
 */
package com.obrorix.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Filters and sorts stored entities the way the client's query JSON asks.
 * A filter object is an AND of its keys. A key is a field with an optional operator suffix
 * (name_starts_with, endDate_GE, status2_IS_NULL, id_IN, ...), a dotted path (group.id), a nested
 * object for a relation (group:{id}) or "or": an object is an OR of its keys, an array is an AND
 * of such clauses. An empty value sets no condition, as for an empty search box, except an
 * empty _IN list, which matches nothing.
 */
final class Query {

    /** Gives the record a relation field points to, or null. */
    interface Resolver {
        JSONObject resolve(String field, Object value);
    }

    // Longest suffixes first, so _NOT_EQUAL is not read as _EQUAL nor _is_not_null as _is_null.
    private static final String[] SUFFIXES = {"_is_not_null", "_is_null", "_not_equal", "_not_in",
            "_starts_with", "_ends_with", "_contains", "_op_ge", "_equal", "_like", "_not", "_in",
            "_ge", "_le", "_gt", "_lt"};

    private Query() {
    }

    static boolean matchesAll(JSONObject rec, JSONObject filter, Resolver resolver) {
        for (Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!matchesKey(rec, key, filter.opt(key), resolver)) {
                return false;
            }
        }
        return true;
    }

    static boolean matchesAny(JSONObject rec, JSONObject filter, Resolver resolver) {
        if (filter.length() == 0) {
            return true;
        }
        for (Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            if (matchesKey(rec, key, filter.opt(key), resolver)) {
                return true;
            }
        }
        return false;
    }

    private static boolean orClause(JSONObject rec, Object clause, Resolver resolver) {
        if (clause instanceof JSONObject) {
            return matchesAny(rec, (JSONObject) clause, resolver);
        }
        if (clause instanceof JSONArray) {
            JSONArray array = (JSONArray) clause;
            for (int i = 0; i < array.length(); i++) {
                if (!orClause(rec, array.opt(i), resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean matchesKey(JSONObject rec, String key, Object want, Resolver resolver) {
        if ("or".equals(key)) {
            return orClause(rec, want, resolver);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            JSONObject inner = new JSONObject();
            try {
                inner.put(key.substring(dot + 1), want);
            } catch (Exception e) {
                return false;
            }
            return matchesKey(rec, key.substring(0, dot), inner, resolver);
        }
        // a server-side decoder named in the key: the value is matched as it comes
        int converter = key.indexOf("_converterClass_");
        if (converter > 0) {
            key = key.substring(0, converter);
        }
        if (want instanceof JSONObject) {
            JSONObject nested = (JSONObject) want;
            if (nested.length() == 0) {
                return true;
            }
            JSONObject target = resolver.resolve(key, value(rec, key));
            return target != null && matchesAll(target, nested, resolver);
        }

        String field = key;
        String op = "";
        String lower = key.toLowerCase(Locale.ROOT);
        for (String suffix : SUFFIXES) {
            if (lower.endsWith(suffix) && lower.length() > suffix.length()) {
                field = key.substring(0, key.length() - suffix.length());
                op = suffix;
                break;
            }
        }
        Object actual = value(rec, field);
        if (actual instanceof JSONObject && !op.endsWith("null")) {
            actual = ((JSONObject) actual).opt("id");
        }
        String a = norm(actual);
        String w = want instanceof JSONArray ? want.toString() : norm(want);
        // text operators look at the text as stored, not at its normalised form
        String text = actual == null ? null : actual.toString().toLowerCase(Locale.ROOT);
        String wantText = want.toString().toLowerCase(Locale.ROOT);

        switch (op) {
            case "_is_null":
                return truthy(w) == (a == null || a.isEmpty());
            case "_is_not_null":
                return truthy(w) != (a == null || a.isEmpty());
            default:
                break;
        }
        if (w == null || w.isEmpty() || "[]".equals(w)) {
            // an empty list matches nothing; any other empty value sets no condition
            return !"_in".equals(op);
        }
        switch (op) {
            case "":
            case "_equal":
                return a != null && a.equalsIgnoreCase(w);
            case "_not_equal":
            case "_not":
                return a == null || !a.equalsIgnoreCase(w);
            case "_in":
                return a != null && in(a, want);
            case "_not_in":
                return a == null || !in(a, want);
            case "_ge":
            case "_op_ge":
                return a != null && compare(a, w) >= 0;
            case "_le":
                return a != null && compare(a, w) <= 0;
            case "_gt":
                return a != null && compare(a, w) > 0;
            case "_lt":
                return a != null && compare(a, w) < 0;
            case "_starts_with":
                return text != null && text.startsWith(wantText);
            case "_ends_with":
                return text != null && text.endsWith(wantText);
            case "_contains":
                return text != null && text.contains(wantText);
            case "_like":
                return text != null && like(wantText).matcher(text).matches();
            default:
                return false;
        }
    }

    private static Object value(JSONObject rec, String field) {
        Object v = rec.opt(field);
        return v == JSONObject.NULL ? null : v;
    }

    /** One text form for values that mean the same: 5, 5.0 and "5"; true, "true" and "1". */
    static String norm(Object o) {
        if (o == null || o == JSONObject.NULL) {
            return null;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? "1" : "0";
        }
        String s = o.toString();
        if ("true".equalsIgnoreCase(s)) {
            return "1";
        }
        if ("false".equalsIgnoreCase(s)) {
            return "0";
        }
        BigDecimal number = number(s);
        return number != null ? number.toPlainString() : s;
    }

    private static BigDecimal number(String s) {
        if (s == null || s.isEmpty() || !(Character.isDigit(s.charAt(0)) || s.charAt(0) == '-')) {
            return null;
        }
        try {
            BigDecimal d = new BigDecimal(s);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean truthy(String s) {
        return "1".equals(s);
    }

    private static boolean in(String a, Object want) {
        List<String> values = new ArrayList<>();
        if (want instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) want).length(); i++) {
                values.add(norm(((JSONArray) want).opt(i)));
            }
        } else {
            for (String part : want.toString().split(",")) {
                values.add(norm(part.trim()));
            }
        }
        for (String v : values) {
            if (v != null && !v.isEmpty() && v.equalsIgnoreCase(a)) {
                return true;
            }
        }
        return false;
    }

    /** Numbers by value, anything else (dates written yyyy-MM-dd HH:mm:ss) as text. */
    static int compare(String a, String b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.compareTo(b);
    }

    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * Sorts by an ORDERBY text such as "this_.dateUpdate desc" or "startDate"; several keys are
     * separated by commas. Expressions (distances) and other tables' aliases are not sortable
     * here and are skipped. Missing values go last.
     */
    static void sort(List<JSONObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<JSONObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0].startsWith("this_.") ? words[0].substring(6) : words[0];
            if (field.isEmpty() || field.contains(".") || field.contains("(")) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<JSONObject> byField = (r1, r2) -> {
                String a = norm(value(r1, field));
                String b = norm(value(r2, field));
                if (a == null || b == null) {
                    return a == null ? (b == null ? 0 : 1) : -1;
                }
                return desc ? compare(b, a) : compare(a, b);
            };
            comparator = comparator == null ? byField : comparator.thenComparing(byField);
        }
        if (comparator != null) {
            records.sort(comparator);
        }
    }
}
