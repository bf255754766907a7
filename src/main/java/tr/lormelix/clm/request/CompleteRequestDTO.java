/*
 * Declares no fields, so Gson serializes an instance as {}.
 */
package tr.lormelix.clm.request;

public class CompleteRequestDTO {

}
