-- Stand-in for the procedure of the larger system behind the zaltelix listener, which is not in this
-- project. It takes user, password and XML in and gives back, in its INOUT parameter, a <response>
-- carrying the user and the message it received (escaped as text). It checks nothing.
CREATE SCHEMA IF NOT EXISTS efno_java_xml_interface;

CREATE OR REPLACE PROCEDURE efno_java_xml_interface.process_60_xml_message(
    p_user text, p_password text, p_xmldata text, INOUT p_xmlreturn text)
    LANGUAGE plpgsql
    AS $$
BEGIN
    p_xmlreturn := '<?xml version="1.0" encoding="utf-8"?>' || chr(10)
        || xmlelement(name response, xmlelement(name "user", p_user), xmlelement(name received, p_xmldata));
END
$$;

GRANT USAGE ON SCHEMA efno_java_xml_interface TO eft_nom;
