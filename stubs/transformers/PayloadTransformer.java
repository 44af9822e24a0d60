// Stand-in for datatransport's Transformer (not served): only the members this code calls.
package transformers;

public interface PayloadTransformer {
    Object transform(Object input);
}
