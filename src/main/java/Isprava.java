/*
 * Builds an identity-document record from the scanner's JSON and serializes it with Gson for the
 * web service. The constructor reads each field by key and treats an absent key as an empty
 * string. It rejects a record with no first name, last name or document number. It then maps the
 * document-type letter and the issuing country to a numeric code and reformats the birth date.
 * toJson emits every field, while toJsonForLog serializes a copy whose image strings are cut to a
 * short prefix.
 */
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class Isprava {
    private static final Logger LOG = Logger.getLogger(Isprava.class);
    private String name;
    private String last_name;
    private String document_number;
    private String document_type;
    private String date_of_birth;
    private String sex;
    private String country_issuer;
    private String place_of_birth;
    private String address;
    private String residence;
    private String issued_by;
    private String image_face;
    private String image_front;
    private String image_back;
    private String id;

    public Isprava() {
    }

    /**
     * Throws ParseException when a required field is empty, and also when BirthDate is present but
     * does not parse.
     */
    public Isprava(String json) throws ParseException {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();

        name = getValue(object, "FirstName");
        last_name = getValue(object, "LastName");
        document_number = getValue(object, "IDNumber");

        if (name.isEmpty() || last_name.isEmpty() || document_number.isEmpty()) {
            LOG.fatal("Ime, prezime i broj dokumenta su obavezni " + json);
            throw new ParseException("Ime, prezime i broj dokumenta su obavezni", 1);
        }

        // The issuer country has to be set before setDocumentType runs, because that method reads
        // it through getCountry_issuer to choose between the HR codes and the other codes.
        country_issuer = getValue(object, "ISO_A2");
        address = getValue(object, "Address");
        residence = getValue(object, "City");
        issued_by = getValue(object, "Restrictions");

        setDocumentType(getValue(object, "_DocumentType"));

        setDate_of_birth(getValue(object, "BirthDate"));

        // Gender is upper-cased, so "f" and "F" both become "Ž". Any other value, such as "M" or
        // an empty string, is stored as it stands.
        sex = getValue(object, "Gender").toUpperCase();
        if (sex.equals("F")) {
            sex = "Ž";
        }

        place_of_birth = getValue(object, "PlaceOfBirth");
        image_face = getValue(object, "ImageFace");
        image_front = getValue(object, "ImageDocumentFront");
        image_back = getValue(object, "ImageDocumentBack");
    }

    private void setDocumentType(String documentType) {
        String country = getCountry_issuer();

        if (documentType.equals("P")) {
            if (country.equals("HR")) {
                document_type = "028";
            } else {
                document_type = "002";
            }
        }
        if (documentType.equals("I")) {
            if (country.equals("HR")) {
                document_type = "051";
            } else {
                document_type = "027";
            }
        }
        if (documentType.equals("D")) {
            if (country.equals("HR")) {
                document_type = "051";
            } else {
                document_type = "032";
            }
        }

    }

    /**
     * Converts yyyy-MM-dd into dd.MM.yyyy, so 1985-03-07 becomes 07.03.1985. An empty string
     * leaves the field null, and text the parser cannot read throws ParseException.
     */
    public void setDate_of_birth(String date) throws ParseException {
        if (date.equals("")) {
            return;
        }

        SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat toFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date fromDate = fromFormat.parse(date);
        this.date_of_birth = toFormat.format(fromDate);
    }

    /**
     * Stores recordId in id before serializing, so the id stays on this object afterwards, and a
     * null recordId keeps any earlier id. Gson skips the static LOG field.
     */
    public String toJson(Long recordId) {
        if (recordId != null) {
            this.id = recordId.toString();
        }
        return new Gson().toJson(this);
    }

    public String toJsonForLog(Long recordId) throws ParseException {
        if (recordId != null) {
            this.id = recordId.toString();
        }
        return new Gson().toJson(this.forLog(recordId));
    }

    public String getCountry_issuer() {
        return this.country_issuer;
    }

    /**
     * An absent key yields "" rather than null, which is what lets the constructor test the
     * required fields with isEmpty.
     */
    private String getValue(JsonObject object, String key) {
        String result = "";
        if (object.get(key) != null) {
            result = object.get(key).getAsString();
        }

        return result;
    }

    private Isprava forLog(Long recordId) throws ParseException {
        Isprava isprava = new Isprava();

        isprava.name = this.name;
        isprava.last_name = this.last_name;
        isprava.document_number = this.document_number;
        isprava.document_type = this.document_type;
        isprava.date_of_birth = this.date_of_birth;
        isprava.sex = this.sex;
        isprava.country_issuer = this.country_issuer;
        isprava.place_of_birth = this.place_of_birth;
        isprava.address = this.address;
        isprava.residence = this.residence;
        isprava.issued_by = this.issued_by;
        // Logs fourteen characters starting at the second character, followed by "...". For
        // example, "ABCDEFGHIJKLMNOPQ" becomes "BCDEFGHIJKLMNO...".
        isprava.image_face = this.image_face.equals("") ? "" : this.image_face.substring(1, 15) + "...";
        isprava.image_front = this.image_front.equals("") ? "" : this.image_front.substring(1, 15) + "...";
        isprava.image_back = this.image_back.equals("") ? "" : this.image_back.substring(1, 15) + "...";

        if (recordId != null) {
            isprava.id = recordId.toString();
        }

        return isprava;
    }
}
